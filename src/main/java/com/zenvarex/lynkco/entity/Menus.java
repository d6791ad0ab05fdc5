package com.zenvarex.lynkco.entity;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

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

        public String getCmd() {
            return cmd;
        }

        public MenuList getMenuList() {
            return menuList;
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

        public String getId() {
            return id;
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
