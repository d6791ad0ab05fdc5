/*
 * Renames the device's Wi-Fi network. The field is prefilled with the name of the Wi-Fi the phone
 * is connected to, and a new name of 1 to 32 characters is accepted. The set command is followed
 * by a reconnect command, each needing a non-empty reply with status "0". A 600 ms pause follows
 * before success is reported with a toast and the screen closes.
 */
package com.zenvarex.lynkco.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.hjq.toast.ToastUtils;
import com.zenvarex.lynkco.R;
import com.zenvarex.lynkco.base.BaseActivity;
import com.zenvarex.lynkco.entity.Status;
import com.zenvarex.lynkco.util.NetUtil;
import com.zenvarex.lynkco.util.URLConstant;
import com.zenvarex.lynkco.util.ParserUtil;
import com.zenvarex.lynkco.util.RxNet;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class WifiSSIDSettingActivity extends BaseActivity {

    private static final String TAG = WifiSSIDSettingActivity.class.getSimpleName();

    private EditText mEdtSSID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_ssid_setting);
        mEdtSSID = findViewById(R.id.edt_new_wifissid);

        // Prefills the current network name so the user edits it instead of typing it from
        // scratch.
        String ssid = NetUtil.getConnectedWifiSSID(this);
        mEdtSSID.setText(ssid);
    }

    public void onBtnClick(View v) {
        switch (v.getId()) {
            case R.id.btn_wifissid_confirm:
                String ssid = mEdtSSID.getText().toString().trim();
                if (TextUtils.isEmpty(ssid)) {
                    ToastUtils.show("请输入摄像机名称!");
                    return;
                } else if (ssid.length() > 32) {
                    ToastUtils.show("WiFi名称最多32位");
                    return;
                }
                Log.e(TAG, "set new ssid: " + ssid);
                setWifiSSID(ssid);
                break;
            case R.id.tv_title:
                startActivity(new Intent(this, MenuActivity.class));
                finish();
                break;
        }
    }

    private void setWifiSSID(String ssid) {
        RxNet.getInstance().getService().cmdSendWithStr(URLConstant.SET_WIFI_SSID, ssid)
                .flatMap(responseBody -> {
                    String responseString = responseBody.string();
                    Log.e(TAG, "set wifi ssid: " + responseString);
                    // An empty reply, or any status other than "0" below, returns null, which
                    // RxJava turns into an error and so the failure toast.
                    if (TextUtils.isEmpty(responseString)) return null;

                    Status status = ParserUtil.parseStatus(responseString);
                    if (status != null && "0".equalsIgnoreCase(status.getStatus())) {
                        return RxNet.getInstance().getService().cmdSend(URLConstant.RECONNECT_WIFI);
                    }
                    return null;
                })
                .map(responseBody -> {
                    String responseString = responseBody.string();
                    Log.e(TAG, "reconnect wifi: " + responseString);
                    if (TextUtils.isEmpty(responseString)) return null;

                    Status status = ParserUtil.parseStatus(responseString);
                    if (status != null && "0".equalsIgnoreCase(status.getStatus())) {
                        // Holds the IO thread 600 ms after a successful reconnect reply, so the
                        // success toast and finish come that much later.
                        Thread.sleep(600);
                        return true;
                    }
                    return null;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(setWifiSSIDObserver());
    }

    private DisposableObserver<Boolean> setWifiSSIDObserver() {
        DisposableObserver<Boolean> observer = new DisposableObserver<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {

            }

            @Override
            public void onError(Throwable e) {
                // Any error, including the null returns above, shows the failure toast and leaves
                // the screen open for another try.
                ToastUtils.show("修改失败!");
            }

            @Override
            public void onComplete() {
                ToastUtils.show("修改成功!");
                finish();
            }
        };
        // Registered through addToBag before it is subscribed.
        addToBag(observer);
        return observer;
    }
}
