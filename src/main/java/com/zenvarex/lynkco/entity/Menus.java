package com.zenvarex.lynkco.entity;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;
import java.util.Objects;

/**
 * description : 设备菜单列表
 * <p>
 * LIST holds ITEM elements directly; each ITEM has NAME, Cmd and a MenuList of Option elements.
 * All values keep the raw tag text.
 */
@XStreamAlias("LIST")
public class Menus {

    @XStreamImplicit(itemFieldName = "ITEM")
    private List<Item> itemList;

    public List<Item> getItemList() {
        return itemList;
    }

    public void setItemList(List<Item> itemList) {
        this.itemList = itemList;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof Menus)) return false;
        Menus menus = (Menus) object;
        return Objects.equals(itemList, menus.itemList);
    }

    @Override
    public int hashCode() {
        return Objects.hash(itemList);
    }

    @Override
    public String toString() {
        return "Menus{" +
                "itemList=" + itemList +
                '}';
    }

    @XStreamAlias("ITEM")
    public static class Item {

        @XStreamAlias("NAME")
        private String name;

        @XStreamAlias("Cmd")
        private String cmd;

        /**
         * menuList may be null if the MenuList element is absent.
         */
        @XStreamAlias("MenuList")
        private MenuList menuList;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getCmd() {
            return cmd;
        }

        public void setCmd(String cmd) {
            this.cmd = cmd;
        }

        public MenuList getMenuList() {
            return menuList;
        }

        public void setMenuList(MenuList menuList) {
            this.menuList = menuList;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) return true;
            if (!(object instanceof Item)) return false;
            Item item = (Item) object;
            return Objects.equals(name, item.name) &&
                    Objects.equals(cmd, item.cmd) &&
                    Objects.equals(menuList, item.menuList);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, cmd, menuList);
        }

        @Override
        public String toString() {
            return "Item{" +
                    "name='" + name + '\'' +
                    ", cmd='" + cmd + '\'' +
                    ", menuList=" + menuList +
                    '}';
        }
    }

    @XStreamAlias("MenuList")
    public static class MenuList {

        /**
         * Option elements sit directly under MenuList. An empty MenuList leaves this null.
         */
        @XStreamImplicit(itemFieldName = "Option")
        private List<Option> optionList;

        public List<Option> getOptionList() {
            return optionList;
        }

        public void setOptionList(List<Option> optionList) {
            this.optionList = optionList;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) return true;
            if (!(object instanceof MenuList)) return false;
            MenuList that = (MenuList) object;
            return Objects.equals(optionList, that.optionList);
        }

        @Override
        public int hashCode() {
            return Objects.hash(optionList);
        }

        @Override
        public String toString() {
            return "MenuList{" +
                    "optionList=" + optionList +
                    '}';
        }
    }

    @XStreamAlias("Option")
    public static class Option {

        @XStreamAlias("Index")
        private String index;

        /**
         * The option's label as the device names it, e.g. OFF or 1MIN.
         */
        @XStreamAlias("Id")
        private String id;

        public String getIndex() {
            return index;
        }

        public void setIndex(String index) {
            this.index = index;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) return true;
            if (!(object instanceof Option)) return false;
            Option option = (Option) object;
            return Objects.equals(index, option.index) &&
                    Objects.equals(id, option.id);
        }

        @Override
        public int hashCode() {
            return Objects.hash(index, id);
        }

        @Override
        public String toString() {
            return "Option{" +
                    "index='" + index + '\'' +
                    ", id='" + id + '\'' +
                    '}';
        }
    }
}
