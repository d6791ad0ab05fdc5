package com.zenvarex.lynkco.entity;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * description : 设备命令的返回状态
 * <p>
 * The reply of most commands, and each pushed notification. Every field keeps the raw tag text;
 * Value and String are absent for most commands and stay null then.
 */
@XStreamAlias("Function")
public class Status {

    @XStreamAlias("Cmd")
    private String cmd;

    @XStreamAlias("Status")
    private String status;

    @XStreamAlias("Value")
    private String value;

    @XStreamAlias("String")
    private String string;

    public String getCmd() {
        return cmd;
    }

    public String getStatus() {
        return status;
    }

    public String getValue() {
        return value;
    }

    public String getString() {
        return string;
    }
}
