package com.zenvarex.lynkco.entity;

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
}
