package com.zenvarex.lynkco.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareUtil {
    public static void share(Activity activity, String path, String title) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        if (TextUtils.isEmpty(title)) {
            title = "Share";
        }
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_STREAM, FileUtil.getContentUri(activity, file));
        // Without this grant the receiving app could not open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, title));
    }

    public static void share(Activity activity, List<String> paths, String title) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        if (paths == null || paths.isEmpty()) {
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        // Paths whose file does not exist are skipped; if none exist, the chooser still opens with
        // an empty stream list.
        for (String path : paths) {
            File file = new File(path);
            if (file.exists()) {
                uris.add(FileUtil.getContentUri(activity, file));
            }
        }
        if (TextUtils.isEmpty(title)) {
            title = "Share";
        }
        intent.setType("*/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, title));
    }
}
