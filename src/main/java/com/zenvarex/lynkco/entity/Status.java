package com.zenvarex.lynkco.entity;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Objects;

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

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getString() {
        return string;
    }

    public void setString(String string) {
        this.string = string;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof Status)) return false;
        Status that = (Status) object;
        return Objects.equals(cmd, that.cmd) &&
                Objects.equals(status, that.status) &&
                Objects.equals(value, that.value) &&
                Objects.equals(string, that.string);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cmd, status, value, string);
    }

    @Override
    public String toString() {
        return "Status{" +
                "cmd='" + cmd + '\'' +
                ", status='" + status + '\'' +
                ", value='" + value + '\'' +
                ", string='" + string + '\'' +
                '}';
    }
}
