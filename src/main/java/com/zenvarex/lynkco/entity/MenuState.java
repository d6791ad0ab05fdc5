package com.zenvarex.lynkco.entity;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;
import java.util.Objects;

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

    public void setCmdList(List<String> cmdList) {
        this.cmdList = cmdList;
    }

    public List<String> getStatusList() {
        return statusList;
    }

    public void setStatusList(List<String> statusList) {
        this.statusList = statusList;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof MenuState)) return false;
        MenuState that = (MenuState) object;
        return Objects.equals(cmdList, that.cmdList) &&
                Objects.equals(statusList, that.statusList);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cmdList, statusList);
    }

    @Override
    public String toString() {
        return "MenuState{" +
                "cmdList=" + cmdList +
                ", statusList=" + statusList +
                '}';
    }
}
