/*
 * Lets the user pick one of four levels (off, low, med, high) for a setting and sends the choice
 * as a command through RxNet. jump passes the current index, and onCreate checks the matching
 * radio button while mChangedByCode is set, so that preselection sends nothing. A user tap is
 * mapped to 0–3 and passed to setGSensor, which skips unchanged values. On success the new index
 * is stored; on failure the radios are reset to the stored index and a toast is shown.
 */
package com.zenvarex.lynkco.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.hjq.toast.ToastUtils;
import com.zenvarex.lynkco.R;
import com.zenvarex.lynkco.base.BaseActivity;
import com.zenvarex.lynkco.util.ParserUtil;
import com.zenvarex.lynkco.util.URLConstant;
import com.zenvarex.lynkco.util.RxNet;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class GSensorSettingActivity extends BaseActivity {

    private static final String TAG = GSensorSettingActivity.class.getSimpleName();

    /**
     * Intent key for the current index 0–3; when it is missing, -1 is used and no radio button is
     * checked.
     */
    private static final String EXTRA_SELECTED = "extra_selected";
    private RadioGroup mRgpGSensor;
    /**
     * -1 means unknown. Because it differs from every valid choice, the first pick is always sent.
     */
    private int mSelectedIndex = -1;
    /**
     * True only while updateGSensorState runs, so radio changes made by code do not send a request
     * back.
     */
    private boolean mChangedByCode = false;

    /**
     * The selected value should be the current index 0–3 so that onCreate can preselect the
     * matching button.
     */
    public static void jump(Context context, int selected) {
        Intent intent = new Intent(context, GSensorSettingActivity.class);
        intent.putExtra(EXTRA_SELECTED, selected);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gsensor_setting);

        mRgpGSensor = findViewById(R.id.rgp_gsensor);
        mRgpGSensor.setOnCheckedChangeListener(onCheckedChangeListener);

        if (getIntent() != null) {
            mSelectedIndex = getIntent().getIntExtra(EXTRA_SELECTED, -1);
            updateGSensorState();
        }
    }

    /**
     * Opens MenuActivity as a new start and then closes this screen.
     */
    public void onBtnClick(View view) {
        startActivity(new Intent(this, MenuActivity.class));
        finish();
    }

    /**
     * Checks the button for mSelectedIndex; for example, 2 checks rbtn_gsensor_med. Values outside
     * 0–3, such as -1, leave the group unchanged. The flag is cleared afterwards so that later
     * user taps are handled again.
     */
    private void updateGSensorState() {
        mChangedByCode = true;
        switch (mSelectedIndex) {
            case 0:
                RadioButton rbtnGSensorOff = mRgpGSensor.findViewById(R.id.rbtn_gsensor_off);
                rbtnGSensorOff.setChecked(true);
                break;
            case 1:
                RadioButton rbtnGSensorLow = mRgpGSensor.findViewById(R.id.rbtn_gsensor_low);
                rbtnGSensorLow.setChecked(true);
                break;
            case 2:
                RadioButton rbtnGSensorMed = mRgpGSensor.findViewById(R.id.rbtn_gsensor_med);
                rbtnGSensorMed.setChecked(true);
                break;
            case 3:
                RadioButton rbtnGSensorHigh = mRgpGSensor.findViewById(R.id.rbtn_gsensor_high);
                rbtnGSensorHigh.setChecked(true);
                break;
        }
        mChangedByCode = false;
    }

    /**
     * Maps the checked id to an index; for example, rbtn_gsensor_low gives 1, which is sent. Any
     * other id leaves -1, and nothing is sent.
     */
    private RadioGroup.OnCheckedChangeListener onCheckedChangeListener = (radioGroup, checkId) -> {
        if (mChangedByCode) {
            return;
        }

        int gsensor = -1;
        switch (checkId) {
            case R.id.rbtn_gsensor_off:
                gsensor = 0;
                break;
            case R.id.rbtn_gsensor_low:
                gsensor = 1;
                break;
            case R.id.rbtn_gsensor_med:
                gsensor = 2;
                break;
            case R.id.rbtn_gsensor_high:
                gsensor = 3;
                break;
        }
        if (gsensor != -1) {
            setGSensor(gsensor);
        }
    };

    private void setGSensor(final int index) {
        // Picking the value that is already stored sends no request.
        if (index == mSelectedIndex) return;
        // The request runs on the io scheduler and the result is delivered on the main thread. map
        // emits true once the body has been read; a failed request or an exception raised inside
        // it reaches onError.
        RxNet.getInstance().getService().cmdSendWithParam(URLConstant.SET_GSENSOR, String.valueOf(index)).map(responseBody -> {
            String resp = responseBody.string();
            Log.e(TAG, "set gsensor: " + resp);
            ParserUtil.parseStatus(resp);
            return true;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(setGSensorObserver(index));
    }

    /**
     * A new observer is built for each request and captures the index it sent, so the stored value
     * can be updated once that request succeeds.
     */
    private DisposableObserver<Boolean> setGSensorObserver(final int index) {
        DisposableObserver<Boolean> setGSensor = new DisposableObserver<Boolean>() {
            @Override
            public void onNext(@NonNull Boolean o) {
                // The index is stored only after success, so a later failure reverts the radios to
                // the last confirmed value.
                mSelectedIndex = index;
            }

            @Override
            public void onError(@NonNull Throwable e) {
                // The device kept its old value, so the radio goes back to it.
                updateGSensorState();
                ToastUtils.show("修改失败!");
            }

            @Override
            public void onComplete() {

            }
        };

        addToBag(setGSensor);

        return setGSensor;
    }
}
