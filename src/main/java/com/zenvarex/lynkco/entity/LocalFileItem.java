/*
 * Describes one local video or photo file as a data row, with its name, path and time on top of
 * BaseItem's item type and file type. Every constructor marks the item as ItemType.DATA. Equality
 * and hashing add the three fields to the BaseItem values.
 */
package com.zenvarex.lynkco.entity;

import java.util.Objects;

/**
 * description : 本地的视频/照片数据源
 */

public class LocalFileItem extends BaseItem {

    /**
     * 文件名
     */
    private String name;

    /**
     * 文件路径
     */
    private String path;

    /**
     * 文件时间
     */
    private long time;

    public LocalFileItem(int fileType) {
        super(fileType);
        setItemType(ItemType.DATA);
    }

    /**
     * This constructor leaves fileType at its default of 0, so a caller that needs another file
     * type must call setFileType.
     */
    public LocalFileItem(String name, String path, long time) {
        this.name = name;
        this.path = path;
        this.time = time;
        setItemType(ItemType.DATA);
    }

    public LocalFileItem(int fileType, String name, String path, long time) {
        super(fileType);
        this.name = name;
        this.path = path;
        this.time = time;
        setItemType(ItemType.DATA);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LocalFileItem)) return false;
        // super.equals compares classes exactly and also checks itemType and fileType, so a
        // LocalFileItem never equals a subclass instance even when all its fields match.
        if (!super.equals(o)) return false;
        LocalFileItem that = (LocalFileItem) o;
        return time == that.time &&
                Objects.equals(name, that.name) &&
                Objects.equals(path, that.path);
    }

    @Override
    public int hashCode() {
        // Includes super.hashCode so that items which differ only in file type or item type
        // usually hash differently, in step with equals.
        return Objects.hash(super.hashCode(), name, path, time);
    }

    @Override
    public String toString() {
        return "LocalFileItem{" +
                "name='" + name + '\'' +
                ", path='" + path + '\'' +
                ", time=" + time +
                '}' + " " + super.toString();
    }

}
