/*
 * Sets up app-wide services once the process starts: shared preferences, toasts drawn in white
 * style near the bottom, a relaxed VM policy on Android N and later, a silent RxJava error
 * handler, and the database manager.
 */
package com.zenvarex.lynkco;

import android.app.Application;
import android.os.Build;
import android.os.StrictMode;
import android.view.Gravity;

import com.hjq.toast.ToastUtils;
import com.hjq.toast.style.WhiteToastStyle;
import com.zenvarex.lynkco.db.DBManager;
import com.zenvarex.lynkco.util.SPUtil;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;

public class LynkCoApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        SPUtil.getInstance().init(getApplicationContext());
        ToastUtils.init(this);
        ToastUtils.setStyle(new WhiteToastStyle());
        ToastUtils.setGravity(Gravity.BOTTOM,0,200);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            StrictMode.setVmPolicy( new StrictMode.VmPolicy.Builder().build() );
        }
        // With a handler set, undeliverable RxJava errors are dropped here instead of crashing the
        // process.
        RxJavaPlugins.setErrorHandler(e -> {
            // ignore
        });
        DBManager.getInstance().init(this);
    }
}
