/*
 * Splash screen that shows its layout, waits two seconds, then opens HomeActivity and finishes
 * itself. The delay is a message posted through a WeakHandler, which calls back into
 * handleMessage() on this activity. Pending messages are removed on destroy, so no navigation
 * happens after the splash is gone.
 */
package com.zenvarex.lynkco.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvarex.lynkco.R;
import com.zenvarex.lynkco.util.WeakHandler;

public class SplashActivity extends AppCompatActivity implements WeakHandler.IHandler {

    private WeakHandler mWeakHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When a relaunch only brings an existing task to the front, the splash closes at once
        // without showing its layout or creating the handler.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        setContentView(R.layout.activity_splash);
        
        mWeakHandler = new WeakHandler(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Posted on every resume, so returning to the splash restarts the two-second wait.
        mWeakHandler.sendEmptyMessageDelayed(0, 2 * 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(mWeakHandler != null){
            // Removing all pending messages keeps a queued delay from starting HomeActivity after
            // this activity is destroyed.
            mWeakHandler.removeCallbacksAndMessages(null);
            mWeakHandler = null;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }
}
