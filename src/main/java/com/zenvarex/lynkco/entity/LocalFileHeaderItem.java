package com.zenvarex.lynkco.entity;

import java.util.Objects;

/**
 * description : 本地/在线文件列表中按日期分组的标题行
 */

public class LocalFileHeaderItem extends BaseItem {

    /**
     * 分组的日期
     */
    private String date;

    /**
     * Marks the item as HEADER, so the adapters draw it as a full-width date row.
     */
    public LocalFileHeaderItem(int fileType, String date) {
        super(fileType);
        this.date = date;
        setItemType(ItemType.HEADER);
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LocalFileHeaderItem)) return false;
        if (!super.equals(o)) return false;
        LocalFileHeaderItem that = (LocalFileHeaderItem) o;
        return Objects.equals(date, that.date);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), date);
    }

    @Override
    public String toString() {
        return "LocalFileHeaderItem{" +
                "date='" + date + '\'' +
                '}' + " " + super.toString();
    }
}
