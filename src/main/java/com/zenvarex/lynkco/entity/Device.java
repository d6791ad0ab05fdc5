package com.zenvarex.lynkco.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Objects;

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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Device)) return false;
        Device device = (Device) o;
        return online == device.online &&
                Objects.equals(SSID, device.SSID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(SSID, online);
    }

    @Override
    public String toString() {
        return "Device{" +
                "SSID='" + SSID + '\'' +
                ", online=" + online +
                '}';
    }
}
