/*
 * Holds the two integers shared by list rows: an item type from ItemType that separates header
 * rows from data rows, and a file type. Instances are Serializable and compare by these two
 * values.
 */
package com.zenvarex.lynkco.entity;

import java.io.Serializable;
import java.util.Objects;

/**
 * description : 录像本地文件数据源/在线文件数据源的基类
 */

public class BaseItem implements Serializable {

    /**
     * 项目的类型
     */
    private int itemType;

    /**
     * 文件的类型，默认是0
     */
    private int fileType;

    public BaseItem() {
    }

    /**
     * Leaves itemType at 0, which equals ItemType.HEADER, until setItemType is called.
     */
    public BaseItem(int fileType) {
        this.fileType = fileType;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a BaseItem never equals a subclass instance
        // even when both values match.
        if (o == null || getClass() != o.getClass()) return false;
        BaseItem baseItem = (BaseItem) o;
        return itemType == baseItem.itemType &&
                fileType == baseItem.fileType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(itemType, fileType);
    }

    @Override
    public String toString() {
        return "BaseItem{" +
                "itemType=" + itemType +
                ", fileType=" + fileType +
                '}';
    }
}
