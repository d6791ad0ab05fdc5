/*
 * Room database at schema version 1, holding only the Device table behind deviceDao.
 */
package com.zenvarex.lynkco.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.zenvarex.lynkco.entity.Device;

@Database(entities = {Device.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    public abstract DeviceDao deviceDao();
}
