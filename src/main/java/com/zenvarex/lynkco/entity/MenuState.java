package com.zenvarex.lynkco.entity;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

/**
 * description : 菜单当前的状态
 * <p>
 * The reply holds Cmd / Status pairs one after the other with no wrapping element. Each tag goes
 * to its own list in document order, so cmdList.get(i) pairs with statusList.get(i).
 */
@XStreamAlias("Function")
public class MenuState {

    @XStreamImplicit(itemFieldName = "Cmd")
    private List<String> cmdList;

    @XStreamImplicit(itemFieldName = "Status")
    private List<String> statusList;

    public List<String> getCmdList() {
        return cmdList;
    }

    public List<String> getStatusList() {
        return statusList;
    }
}
