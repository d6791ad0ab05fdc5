package com.zenvarex.lynkco.entity;

import java.util.Objects;

/**
 * description : 设备上的视频/照片数据源
 */

public class OnlineFileItem extends BaseItem {

    /**
     * 文件名
     */
    private String name;

    /**
     * 文件在设备上的路径(FPATH)，下载地址和缩略图地址都由它得出
     */
    private String url;

    /**
     * 文件时间，设备给出的原始文本，按字符串比较排序
     */
    private String time;

    /**
     * 文件大小，字节
     */
    private long size;

    /**
     * 下载状态：0 未下载，1 等待下载，2 下载中，3 已下载
     */
    private int fileState;

    /**
     * 下载进度，0..100
     */
    private float downloadProgress;

    /**
     * Marks the item as DATA, so it is treated as a file row and never as a date header.
     */
    public OnlineFileItem(int fileType) {
        super(fileType);
        setItemType(ItemType.DATA);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getFileState() {
        return fileState;
    }

    public void setFileState(int fileState) {
        this.fileState = fileState;
    }

    public float getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(float downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    /**
     * Equal by the file it stands for: the class, itemType and fileType (super.equals), name, url,
     * time and size. The download state is left out: the album's receiver keeps updating it while
     * a copy of the item travels through the photo viewer's Intent extras, and the copy handed
     * back must still match for removeAll.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OnlineFileItem)) return false;
        if (!super.equals(o)) return false;
        OnlineFileItem that = (OnlineFileItem) o;
        return size == that.size &&
                Objects.equals(name, that.name) &&
                Objects.equals(url, that.url) &&
                Objects.equals(time, that.time);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), name, url, time, size);
    }

    @Override
    public String toString() {
        return "OnlineFileItem{" +
                "name='" + name + '\'' +
                ", url='" + url + '\'' +
                ", time='" + time + '\'' +
                ", size=" + size +
                ", fileState=" + fileState +
                ", downloadProgress=" + downloadProgress +
                '}' + " " + super.toString();
    }
}
