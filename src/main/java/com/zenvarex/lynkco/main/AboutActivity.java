/*
 * Shows the app's about page with the installed version name read from the package manager, and
 * closes when its button handler runs.
 */
package com.zenvarex.lynkco.main;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenvarex.lynkco.R;
import com.zenvarex.lynkco.base.BaseActivity;

/**
 * description : 关于页面
 */

public class AboutActivity extends BaseActivity {

    private TextView mTvVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        mTvVersion = findViewById(R.id.tv_about_version);
        try {
            // Flag 0 asks for basic package info only, which is enough for versionName. If the
            // lookup throws, the version text keeps whatever the layout defines.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            mTvVersion.setText("领克记录仪 V" + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any view whose click calls this method just closes the page.
     */
    public void onBtnClick(View view) {
        finish();
    }
}
