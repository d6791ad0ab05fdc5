package com.zenvarex.lynkco.db;

import android.content.Context;

import androidx.room.Room;

/**
 * Holds the app's one database of saved cameras. init is called once from the Application; db()
 * returns null before that.
 */
public class DBManager {
    private static final String DB_NAME = "lynkco.db";
    private static final DBManager instance = new DBManager();

    private AppDatabase database = null;

    private DBManager() {
    }

    public static DBManager getInstance() {
        return instance;
    }

    /**
     * Main-thread queries are allowed: the device list reads and writes the table on the UI
     * thread.
     */
    public void init(Context context) {
        database = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, DB_NAME)
                .allowMainThreadQueries()
                .build();
    }

    public AppDatabase db() {
        return database;
    }
}
