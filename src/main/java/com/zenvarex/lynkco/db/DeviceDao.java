package com.zenvarex.lynkco.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.zenvarex.lynkco.entity.Device;

import java.util.List;

/**
 * Saved-camera queries. Values are bound as parameters, never put into the SQL text.
 */
@Dao
public interface DeviceDao {

    @Query("SELECT * FROM device")
    List<Device> getDevices();

    /**
     * An empty list when no camera with this SSID is saved.
     */
    @Query("SELECT * FROM device WHERE ssid = :ssid")
    List<Device> getDeviceBySSID(String ssid);

    /**
     * A camera saved again under the same SSID replaces the old row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Device device);

    @Query("DELETE FROM device WHERE ssid = :ssid")
    void delete(String ssid);
}
