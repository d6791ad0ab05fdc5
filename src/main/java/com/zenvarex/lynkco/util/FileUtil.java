/*
 * Lays out the app's local storage under the external storage root and turns camera paths and
 * local files into forms the app uses. The static block fixes four directories under BASE, and
 * createLocalFileDir creates any that are missing; it has to run before DownloadTask writes into
 * TMP_DIR. getDownloadURL maps a camera path onto URLConstant.BASE_URL. loadLocalFile scans one
 * directory into lists keyed by day, and uses parseDateFromUnixTimeStamp to build those keys.
 */
package com.zenvarex.lynkco.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.zenvarex.lynkco.entity.BaseItem;
import com.zenvarex.lynkco.entity.LocalFileItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FileUtil {
    private static final String TAG = FileUtil.class.getSimpleName();
    public static final String BASE = "cam-LKY";
    public static final String TMP = "Tmp";
    public static final String VIDEO = "Videos";
    public static final String PHOTO = "Images";
    public static final String EVIDEO = "Locals";
    public static final String TMP_DIR;
    public static final String VIDEO_DIR;
    public static final String PHOTO_DIR;
    public static final String EVIDEO_DIR;

    static {
        // Computed once when the class loads; with a storage root of /storage/emulated/0, TMP_DIR
        // becomes /storage/emulated/0/cam-LKY/Tmp and the other three differ only in the last
        // segment.
        TMP_DIR = Environment.getExternalStorageDirectory().getPath() + File.separator + BASE + File.separator + TMP;
        VIDEO_DIR = Environment.getExternalStorageDirectory().getPath() + File.separator + BASE + File.separator + VIDEO;
        PHOTO_DIR = Environment.getExternalStorageDirectory().getPath() + File.separator + BASE + File.separator + PHOTO;
        EVIDEO_DIR = Environment.getExternalStorageDirectory().getPath() + File.separator + BASE + File.separator + EVIDEO;
    }

    public static String getDownloadURL(String path) {
        // A null or empty path yields null instead of a bare base URL.
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        // Every "A:\" is removed and backslashes become slashes, e.g. "A:\DCIM\a.jpg" becomes
        // "DCIM/a.jpg" appended to the device address.
        return URLConstant.BASE_URL + path.replace("A:\\", "").replace("\\", "/");
    }

    /**
     * A content Uri for a file under BASE, served by the app's FileProvider: from Android 7 on a
     * file Uri may not leave the app. Intents that carry it also need
     * FLAG_GRANT_READ_URI_PERMISSION.
     */
    public static Uri getContentUri(Context context, File file) {
        // The authority must equal the provider authority declared for this package plus
        // ".fileprovider"; getUriForFile throws IllegalArgumentException for a file outside the
        // provider's configured paths.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public static boolean fileExist(String dir, String name) {
        // Empty arguments give false without touching the disk.
        if (TextUtils.isEmpty(dir) || TextUtils.isEmpty(name)) {
            return false;
        }
        File file = new File(dir, name);
        return file.exists();
    }

    /**
     * Each directory is made with mkdirs, so a missing BASE parent is created along the way; a
     * failure is only logged, and the caller gets no result.
     */
    public static void createLocalFileDir() {
        File file = new File(TMP_DIR);
        boolean result;
        if (!file.exists()) {
            result = file.mkdirs();
            Log.e(TAG, "create tmp dir " + (result ? "success" : "fail"));
        }
        file = new File(VIDEO_DIR);
        if (!file.exists()) {
            result = file.mkdirs();
            Log.e(TAG, "create video dir " + (result ? "success" : "fail"));
        }
        file = new File(PHOTO_DIR);
        if (!file.exists()) {
            result = file.mkdirs();
            Log.e(TAG, "create photo dir " + (result ? "success" : "fail"));
        }
        file = new File(EVIDEO_DIR);
        if (!file.exists()) {
            result = file.mkdirs();
            Log.e(TAG, "create evideo dir " + (result ? "success" : "fail"));
        }
    }

    /**
     * ts is in milliseconds since the epoch and is formatted in the device's default time zone, so
     * the same instant can fall on different day keys in different zones; a new SimpleDateFormat
     * per call avoids sharing a formatter that is not thread-safe.
     */
    public static String parseDateFromUnixTimeStamp(long ts) {
        Date date = new Date(ts);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return sdf.format(date);
    }

    /**
     * Appends to the caller's map without clearing it, so calling twice for the same directory
     * adds duplicate items; the map's own type decides the order of the day keys.
     */
    public static void loadLocalFile(int type, String path, Map<String, List<BaseItem>> map) {
        if (TextUtils.isEmpty(path) || map == null) {
            return;
        }
        File dir = new File(path);
        // listFiles gives null when path is not a readable directory, and it also returns
        // subdirectories, which become items like files.
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        // Sorting oldest first makes every day's list ascending by modification time; Long.compare
        // avoids the overflow a subtraction cast to int could cause.
        Arrays.sort(files, (file1, file2) -> Long.compare(file1.lastModified(), file2.lastModified()));
        for (File file : files) {
            long lastModified = file.lastModified();
            String date = FileUtil.parseDateFromUnixTimeStamp(lastModified);
            LocalFileItem item = new LocalFileItem(type);
            item.setName(file.getName());
            item.setPath(file.getAbsolutePath());
            item.setTime(lastModified);
            // A key that is present with a null value gets a fresh list, so two files from the
            // same day end up in one list under the same "yyyy-MM-dd" key.
            if (map.containsKey(date)) {
                List<BaseItem> items = map.get(date);
                if (items != null) {
                    items.add(item);
                } else {
                    items = new ArrayList<>();
                    items.add(item);
                    map.put(date, items);
                }
            } else {
                List<BaseItem> items = new ArrayList<>();
                items.add(item);
                map.put(date, items);
            }
        }
    }
}
