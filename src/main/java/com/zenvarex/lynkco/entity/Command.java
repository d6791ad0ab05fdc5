/*
 * A plain mutable holder for one menu command, filled through setters, with a nested Option type
 * for each choice. toString exists for logging the whole command with its choices.
 */
package com.zenvarex.lynkco.entity;

import java.util.List;

/**
 * description : 设备的一项菜单命令及其选项
 * <p>
 * Built from a Menus.Item: cmd is the menu's command number, options its choices, and selected
 * the state the device reports (-1 while unknown).
 */
public class Command {

    private int cmd;

    private List<Option> options;

    private int selected;

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public List<Option> getOptions() {
        return options;
    }

    public void setOptions(List<Option> options) {
        this.options = options;
    }

    public int getSelected() {
        return selected;
    }

    /**
     * Stores any int without a range check, including -1 while the state is unknown.
     */
    public void setSelected(int selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        // Concatenating options calls each Option's toString, so the line lists every choice's
        // index and name.
        return "Command{" +
                "cmd=" + cmd +
                ", options=" + options +
                ", selected=" + selected +
                '}';
    }

    /**
     * One choice of a command, an index paired with a name, both filled through setters.
     */
    public static class Option {

        private int index;

        private String name;

        public void setIndex(int index) {
            this.index = index;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return "Option{" +
                    "index=" + index +
                    ", name='" + name + '\'' +
                    '}';
        }
    }
}
