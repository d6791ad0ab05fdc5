/*
 * Glide configuration that keeps Glide's disk cache in a GlideCache folder under the app's
 * external cache directory.
 */
package com.zenvarex.lynkco.util;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.module.AppGlideModule;

import java.io.File;

public class LCGlideModule extends AppGlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        super.applyOptions(context, builder);
        String cacheDirectoryPath = context.getExternalCacheDir().getPath() + File.separator + "GlideCache";
        // 1024^3 = 1,073,741,824 bytes (1 GiB), which fits in an int; doubling it would overflow.
        int cacheSize = 1024 * 1024 * 1024;
        builder.setDiskCache(new DiskLruCacheFactory(cacheDirectoryPath, cacheSize));
    }
}
