package com.zenvarex.lynkco.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * description : 保存过的摄像机，以WiFi名称区分
 * <p>
 * One row per saved camera. online is stored with the row (saved as false) and set true in memory
 * when the camera shows up in a Wi-Fi scan.
 */
@Entity(tableName = "device")
public class Device {

    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "ssid")
    private String SSID = "";

    @ColumnInfo(name = "online")
    private boolean online;

    @NonNull
    public String getSSID() {
        return SSID;
    }

    public void setSSID(@NonNull String SSID) {
        this.SSID = SSID;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }
}
