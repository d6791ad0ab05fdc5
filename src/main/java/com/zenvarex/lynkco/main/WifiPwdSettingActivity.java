/*
 * Changes the device's Wi-Fi password. The entered password must be non-empty, typed identically
 * twice, and 8 to 16 characters long before it is sent. The set command and a reconnect command
 * run in sequence on an IO thread, and each needs a status of "0" for the chain to go on. Success
 * shows a toast and closes the screen; any failure shows a failure toast and keeps it open.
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
import com.zenvarex.lynkco.util.ParserUtil;
import com.zenvarex.lynkco.util.URLConstant;
import com.zenvarex.lynkco.util.RxNet;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class WifiPwdSettingActivity extends BaseActivity {

    private static final String TAG = WifiPwdSettingActivity.class.getSimpleName();

    private EditText mEdtNewPwd, mEdtConfirmPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_pwd_setting);
        mEdtNewPwd = findViewById(R.id.edt_new_pwd);
        mEdtConfirmPwd = findViewById(R.id.edt_confirm_pwd);
    }

    /**
     * Checks run in order: empty, mismatch, then length. For example, "abc12345" (8 characters)
     * passes, and a 17-character password is rejected.
     */
    public void onBtnClick(View v) {
        switch (v.getId()) {
            case R.id.btn_wifipwd_confirm:
                String newPwd = mEdtNewPwd.getText().toString().trim();
                String confirmPwd = mEdtConfirmPwd.getText().toString().trim();
                if (TextUtils.isEmpty(newPwd) || TextUtils.isEmpty(confirmPwd)) {
                    ToastUtils.show("新密码不能为空");
                    return;
                }
                if (!newPwd.equals(confirmPwd)) {
                    ToastUtils.show("两次输入的密码不一致！");
                    return;
                }
                if (newPwd.length() < 8 || newPwd.length() > 16) {
                    ToastUtils.show("密码最少8位,最多16位");
                    return;
                }
                Log.e(TAG, "new wifi pwd submitted");
                setWifiPwd(newPwd);
                break;
            case R.id.tv_title:
                // The title returns to MenuActivity and closes this screen without sending
                // anything.
                startActivity(new Intent(this, MenuActivity.class));
                finish();
                break;
        }
    }

    private void setWifiPwd(String pwd) {
        // The reconnect command is sent only if the set command's reply parses to status "0".
        RxNet.getInstance().getService().cmdSendWithStr(URLConstant.SET_WIFI_PWD, pwd)
                .flatMap(responseBody -> {
                    String responseString = responseBody.string();
                    Log.e(TAG, "set wifi pwd: " + responseString);
                    Status status = ParserUtil.parseStatus(responseString);
                    if (status != null && "0".equalsIgnoreCase(status.getStatus())) {
                        return RxNet.getInstance().getService().cmdSend(URLConstant.RECONNECT_WIFI);
                    }
                    // A null return makes RxJava signal an error, so any other reply ends in
                    // onError and the failure toast.
                    return null;
                })
                .map(responseBody -> {
                    String responseString = responseBody.string();
                    Log.e(TAG, "reconnect wifi: " + responseString);
                    Status status = ParserUtil.parseStatus(responseString);
                    if (status != null && "0".equalsIgnoreCase(status.getStatus())) {
                        return true;
                    }
                    // As in the step above, only status "0" yields a value. Anything else ends in
                    // onError.
                    return null;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(setWifiPwdObserver());
    }

    private DisposableObserver<Boolean> setWifiPwdObserver() {
        DisposableObserver<Boolean> observer = new DisposableObserver<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {

            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "wifi pwd set failed: " + e);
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
