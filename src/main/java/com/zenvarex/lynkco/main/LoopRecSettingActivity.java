/*
 * Lets the user pick one of three loop-recording choices (1, 3 and 5 minute buttons, as indices
 * 1–3) and sends the choice as a command through RxNet. jump passes the current index, and
 * onCreate checks the matching button while mChangedByCode is set, so that preselection sends
 * nothing. A user tap is mapped to an index and passed to setLoopRec, which skips unchanged
 * values. On success the index is stored; on failure the radios are reset and a toast is shown.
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

public class LoopRecSettingActivity extends BaseActivity {

    private static final String TAG = LoopRecSettingActivity.class.getSimpleName();

    /**
     * Intent key for the current index; when it is missing, -1 is used and no button is checked.
     */
    private static final String EXTRA_SELECTED = "extra_selected";
    private RadioGroup mRgpLoopRec;
    /**
     * -1 means unknown, so any of the indices 1–3 differs from it and is sent.
     */
    private int mSelectedIndex = -1;
    /**
     * True only while updateLoopRecState runs, so programmatic checks do not trigger a request.
     */
    private boolean mChangedByCode = false;

    public static void jump(Context context, int selected) {
        Intent intent = new Intent(context, LoopRecSettingActivity.class);
        intent.putExtra(EXTRA_SELECTED, selected);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loop_rec_setting);

        mRgpLoopRec = findViewById(R.id.rgp_looprec);
        mRgpLoopRec.setOnCheckedChangeListener(onCheckedChangeListener);

        if (getIntent() != null) {
            mSelectedIndex = getIntent().getIntExtra(EXTRA_SELECTED, -1);
            updateLoopRecState();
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
     * Example: index 3 checks rbtn_looprec_5min. Any value other than 1–3, including -1, leaves
     * the group unchanged. The flag is cleared afterwards so that user taps are handled again.
     */
    private void updateLoopRecState() {
        mChangedByCode = true;
        switch (mSelectedIndex) {
            case 1:
                RadioButton rbtnLoopRec1Min = mRgpLoopRec.findViewById(R.id.rbtn_looprec_1min);
                rbtnLoopRec1Min.setChecked(true);
                break;
            case 2:
                RadioButton rbtnLoopRec3Min = mRgpLoopRec.findViewById(R.id.rbtn_looprec_3min);
                rbtnLoopRec3Min.setChecked(true);
                break;
            case 3:
                RadioButton rbtnLoopRec5Min = mRgpLoopRec.findViewById(R.id.rbtn_looprec_5min);
                rbtnLoopRec5Min.setChecked(true);
                break;
        }
        mChangedByCode = false;
    }

    /**
     * Example: tapping rbtn_looprec_3min gives index 2, which is sent. Unknown ids keep -1, and
     * nothing is sent.
     */
    private RadioGroup.OnCheckedChangeListener onCheckedChangeListener = (radioGroup, checkId) -> {
        if (mChangedByCode) {
            return;
        }

        int loopRec = -1;
        switch (checkId) {
            case R.id.rbtn_looprec_1min:
                loopRec = 1;
                break;
            case R.id.rbtn_looprec_3min:
                loopRec = 2;
                break;
            case R.id.rbtn_looprec_5min:
                loopRec = 3;
                break;
        }
        if (loopRec != -1) {
            setLoopRec(loopRec);
        }
    };

    private void setLoopRec(final int index) {
        // Choosing the value that is already stored sends no request.
        if (index == mSelectedIndex) return;
        // The request runs on the io scheduler and the result is delivered on the main thread.
        // A failed request or an exception raised in map reaches onError; otherwise true is
        // emitted.
        RxNet.getInstance().getService().cmdSendWithParam(URLConstant.SET_LOOP_REC, String.valueOf(index)).map(responseBody -> {
            String resp = responseBody.string();
            Log.e(TAG, "set loop rec: " + resp);
            ParserUtil.parseStatus(resp);
            return true;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(setLoopRecObserver(index));
    }

    /**
     * Created for each request and captures the index sent, so only a successful reply updates the
     * stored index.
     */
    private DisposableObserver<Boolean> setLoopRecObserver(final int index) {
        DisposableObserver<Boolean> setLoopRec = new DisposableObserver<Boolean>() {
            @Override
            public void onNext(@NonNull Boolean o) {
                // Stored only on success, so a later failure reverts the radios to the last
                // confirmed value.
                mSelectedIndex = index;
            }

            @Override
            public void onError(@NonNull Throwable e) {
                // The device kept its old value, so the radio goes back to it.
                updateLoopRecState();
                ToastUtils.show("修改失败!");
            }

            @Override
            public void onComplete() {

            }
        };

        addToBag(setLoopRec);

        return setLoopRec;
    }
}
