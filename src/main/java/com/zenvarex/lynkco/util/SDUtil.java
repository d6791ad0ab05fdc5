/*
 * Reports the free bytes on the primary external storage volume by querying StatFs at its root
 * path.
 */
package com.zenvarex.lynkco.util;

import android.os.Environment;
import android.os.StatFs;

public class SDUtil {
    public static long getFreeSpace() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return statFs.getFreeBytes();
    }
}
