/*
 * Loads a connected device's settings into this screen and sends changes back to it over RxNet
 * requests, which return XML that ParserUtil turns into objects. Loading is one chain: onCreate
 * asks for the menu list and then its active states, and only when that succeeds do the version,
 * free-space and total-space requests run one after another, each started from the previous
 * observer. Parsed commands and the watermark flag are kept in fields shared by the parsing,
 * display and click code. Each request is parsed on an io thread and handled by an observer on the
 * main thread, and only the observers and listeners touch views.
 */
package com.zenvarex.lynkco.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.hjq.toast.ToastUtils;
import com.zenvarex.lynkco.R;
import com.zenvarex.lynkco.base.BaseActivity;
import com.zenvarex.lynkco.dialog.ConfirmDialog;
import com.zenvarex.lynkco.entity.Command;
import com.zenvarex.lynkco.entity.MenuState;
import com.zenvarex.lynkco.entity.Menus;
import com.zenvarex.lynkco.entity.Status;
import com.zenvarex.lynkco.util.NetUtil;
import com.zenvarex.lynkco.util.URLConstant;
import com.zenvarex.lynkco.util.ParserUtil;
import com.zenvarex.lynkco.util.RxNet;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

public class MenuActivity extends BaseActivity {

    private static final String TAG = MenuActivity.class.getSimpleName();

    private TextView mTvTitle;
    private RelativeLayout mRlWifiSSID;
    private RelativeLayout mRlWifiPwd;
    private RelativeLayout mRlLoopRec;
    private Switch mSwWatermark;
    private RelativeLayout mRlGSensor;
    private TextView mTvWifiSSID;
    private TextView mTvWifiPwd;
    private TextView mTvLoopRec;
    private TextView mTvGSensor;
    private TextView mTvVersion;
    private TextView mTvTFTotalSize;
    private TextView mTvTFAvailableSize;
    private Button mBtnTFFormat;
    private Button mBtnReset;

    /**
     * Loop-recording command, built by parseCommand from menu item 2003. It stays null until the
     * menu list is parsed, and its selected index stays -1 until a state entry for 2003 arrives.
     */
    private Command mLoopRecCmd = null;
    /**
     * G-sensor command, built the same way from menu item 2011, with the same null and -1 rules.
     */
    private Command mGSensorCmd = null;
    /**
     * Last watermark state known from the device. It is set from status 1 of command 2008 or after
     * a successful setWatermark, and updateWatermarkState copies it onto the switch.
     */
    private boolean mWatermarkOpened = false;
    /**
     * True only while updateWatermarkState runs. onCheckedChangeListener reads it to tell code
     * changes from user toggles.
     */
    private boolean mChangedByCode = false;

    private String mDeviceVersion;
    /**
     * Created on the first showConfirmDialog call and reused afterwards. onStop dismisses it.
     */
    private ConfirmDialog confirmDialog = null;

    /**
     * getMenuState(false) starts the full loading chain. The switch listener is already attached
     * at that point, but the loaded watermark state is applied through the mChangedByCode guard,
     * so it is not sent back to the device.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        mTvTitle = findViewById(R.id.tv_title);
        mRlWifiSSID = findViewById(R.id.rl_wifi_ssid);
        mRlWifiPwd = findViewById(R.id.rl_wifi_pwd);
        mRlLoopRec = findViewById(R.id.rl_loop_rec);
        mSwWatermark = findViewById(R.id.sw_watermark);
        mRlGSensor = findViewById(R.id.rl_gsensor);
        mTvWifiSSID = findViewById(R.id.tv_wifi_ssid);
        mTvWifiPwd = findViewById(R.id.tv_wifi_pwd);
        mTvLoopRec = findViewById(R.id.tv_loop_rec);
        mTvGSensor = findViewById(R.id.tv_gsensor);
        mTvVersion = findViewById(R.id.tv_version);
        mTvTFTotalSize = findViewById(R.id.tv_tf_total_size);
        mTvTFAvailableSize = findViewById(R.id.tv_tf_available_size);
        mBtnTFFormat = findViewById(R.id.btn_format_tf);
        mBtnReset = findViewById(R.id.btn_reset);

        mTvTitle.setOnClickListener(onClickListener);
        mRlWifiSSID.setOnClickListener(onClickListener);
        mRlWifiPwd.setOnClickListener(onClickListener);
        mRlLoopRec.setOnClickListener(onClickListener);
        mSwWatermark.setOnCheckedChangeListener(onCheckedChangeListener);
        mRlGSensor.setOnClickListener(onClickListener);
        mBtnTFFormat.setOnClickListener(onClickListener);
        mBtnReset.setOnClickListener(onClickListener);

        getMenuState(false);
    }

    /**
     * The SSID is read from the phone's current Wi-Fi connection through NetUtil, not from the
     * device menu, and it is refreshed each time the screen comes to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String ssid = NetUtil.getConnectedWifiSSID(this);
        mTvWifiSSID.setText(ssid);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop means leaving this screen always ends it. When shown again it is
        // rebuilt and loads the menu afresh. An open confirmation goes first, so no window leaks.
        dismissConfirmDialog();
        finish();
    }

    /**
     * The title and cancel action are set only once, but the confirm listener is replaced on every
     * call, so it always runs the action of the latest request: 0 formats the storage card and 1
     * resets the device. Any other value only dismisses the dialog.
     */
    private void showConfirmDialog(final int action, String content) {
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(this);
            confirmDialog.setTitle("提示");
            confirmDialog.setCancelListener(v -> dismissConfirmDialog());
        }
        confirmDialog.setContent(content);
        confirmDialog.setConfirmListener(v -> {
            dismissConfirmDialog();
            if (action == 0) {
                formatSDCard();
            } else if (action == 1) {
                systemReset();
            }
        });
        confirmDialog.show();
    }

    /**
     * Does nothing when the dialog was never created or is already hidden, so onStop and both
     * dialog buttons can call it at any time.
     */
    private void dismissConfirmDialog() {
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
    }

    /**
     * Maps the device's option index to a label: 0 off, and 1 to 4 give 1, 3, 5 and 10 minutes.
     * For example, selected 3 shows "5分钟". It returns early while the command is missing or its
     * state is unknown (-1), and an index outside 0 to 4 leaves the old text in place.
     */
    private void updateLoopRecState() {
        if (mLoopRecCmd == null || mLoopRecCmd.getSelected() == -1)
            return;

        int selected = mLoopRecCmd.getSelected();
        switch (selected) {
            case 0:
                mTvLoopRec.setText("关闭");
                break;
            case 1:
                mTvLoopRec.setText("1分钟");
                break;
            case 2:
                mTvLoopRec.setText("3分钟");
                break;
            case 3:
                mTvLoopRec.setText("5分钟");
                break;
            case 4:
                mTvLoopRec.setText("10分钟");
                break;
        }
    }

    /**
     * Maps the index to a label: 0 off, 1 low, 2 medium, 3 high. It follows the same early-return
     * and out-of-range rules as updateLoopRecState.
     */
    private void updateGSensorState() {
        if (mGSensorCmd == null || mGSensorCmd.getSelected() == -1)
            return;

        int selected = mGSensorCmd.getSelected();
        switch (selected) {
            case 0:
                mTvGSensor.setText("关闭");
                break;
            case 1:
                mTvGSensor.setText("低");
                break;
            case 2:
                mTvGSensor.setText("中");
                break;
            case 3:
                mTvGSensor.setText("高");
                break;
        }
    }

    private void updateWatermarkState() {
        // mChangedByCode makes onCheckedChangeListener return early, so showing the device's
        // watermark state on the switch does not send setWatermark requests back to the device. It
        // must be set before setChecked and cleared after.
        mChangedByCode = true;
        mSwWatermark.setChecked(mWatermarkOpened);
        mChangedByCode = false;
    }

    /**
     * Fetches the menu list, builds the commands from it, then flatMaps into the active-state
     * request and applies those states. RxJava 3 does not accept null from flatMap or map, so each
     * null return here ends the stream with onError. An empty or unparsable response therefore
     * shows the failure toast and stops the chain. With onlyMenuRequest true, as after a reset,
     * the version and storage requests are not started.
     */
    private void getMenuState(final boolean onlyMenuRequest) {
        RxNet.getInstance().getService()
                .cmdSend(URLConstant.GET_MENU_LIST)
                .flatMap(responseBody -> {
                    String xmlStr = responseBody.string();
                    Log.e(TAG, "get menu list: " + xmlStr);
                    if (TextUtils.isEmpty(xmlStr))
                        return null;
                    Menus menus = ParserUtil.parseMenus(xmlStr);
                    if (menus == null)
                        return null;

                    Log.e(TAG, "Menus: " + menus);
                    // This must run before the state response is read, because parserDeviceStatus
                    // only writes into commands that this call has created.
                    parseCommand(menus);

                    return RxNet.getInstance().getService().cmdSend(URLConstant.GET_MENU_ACTIVE_STATE);
                }).map(responseBody -> {
            String xmlStr = responseBody.string();
            Log.e(TAG, "get menu active state: " + xmlStr);
            if (TextUtils.isEmpty(xmlStr))
                return null;
            MenuState state = ParserUtil.parseMenuState(xmlStr);
            if (state == null)
                return null;

            // Empty, unparsable or mismatched state lists make this return null, which fails the
            // whole request.
            if (!parserDeviceStatus(state))
                return null;
            return true;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getMenuStateObserver(onlyMenuRequest));
    }

    /**
     * onNext refreshes all three setting views from the fields. onError only shows a toast, so the
     * version and storage requests never start. onComplete continues to getDeviceVersion unless
     * onlyMenuRequest is set.
     */
    private DisposableObserver<Boolean> getMenuStateObserver(final boolean onlyMenuRequest) {
        DisposableObserver<Boolean> observer = new DisposableObserver<Boolean>() {
            @Override
            public void onNext(Boolean value) {
                updateLoopRecState();
                updateGSensorState();
                updateWatermarkState();
            }

            @Override
            public void onError(Throwable error) {
                ToastUtils.show("网络异常,获取菜单失败");
            }

            @Override
            public void onComplete() {
                if (onlyMenuRequest)
                    return;
                getDeviceVersion();
            }
        };

        addToBag(observer);
        return observer;
    }

    /**
     * Converts one menu item into a Command. Each non-null option becomes a Command.Option with
     * its numeric index and its id as the name. A null item, a null menu list or an empty option
     * list returns null, which leaves the field null so that the matching row click does nothing.
     * A non-numeric index or cmd throws NumberFormatException, which fails the whole menu request.
     */
    private Command transCommand(Menus.Item item) {
        if (item == null)
            return null;

        Menus.MenuList menuList = item.getMenuList();
        if (menuList == null)
            return null;

        List<Menus.Option> optionList = menuList.getOptionList();
        if (optionList == null || optionList.isEmpty())
            return null;

        Command command = new Command();
        List<Command.Option> options = new ArrayList<>();
        for (int i = 0; i < optionList.size(); i++) {
            Menus.Option option = optionList.get(i);
            if (option == null)
                continue;

            Command.Option opt = new Command.Option();
            opt.setIndex(Integer.parseInt(option.getIndex()));
            opt.setName(option.getId());
            options.add(opt);
        }

        command.setOptions(options);
        command.setCmd(Integer.parseInt(item.getCmd()));
        // -1 marks the state as not yet known. The update methods skip it until parserDeviceStatus
        // sets a real index.
        command.setSelected(-1);
        return command;
    }

    /**
     * Scans the items for commands 2011 and 2003 and stops as soon as both fields are set. The
     * fields are never cleared here. On a later getMenuState(true) both are already non-null, so
     * the loop exits at the first non-null item and the earlier commands are kept, while only
     * their selected indices get refreshed.
     */
    private boolean parseCommand(Menus menus) {
        if (menus == null)
            return false;

        List<Menus.Item> itemList = menus.getItemList();
        if (itemList == null || itemList.isEmpty())
            return false;

        for (Menus.Item item : itemList) {
            if (item == null)
                continue;

            if (mGSensorCmd != null && mLoopRecCmd != null)
                break;

            int cmdNum = Integer.parseInt(item.getCmd());
            if (cmdNum == 2011) {
                mGSensorCmd = transCommand(item);
                Log.e(TAG, "重力感应: " + mGSensorCmd);
                continue;
            }

            if (cmdNum == 2003) {
                mLoopRecCmd = transCommand(item);
                Log.e(TAG, "循环录像: " + mLoopRecCmd);
            }
        }
        return true;
    }

    /**
     * Command numbers and statuses are paired by position. A size mismatch rejects the whole
     * response before any field changes. For example, cmds ["2003","2008"] with statuses ["2","1"]
     * set loop recording to index 2, shown as "3分钟", and turn the watermark on. Unknown command
     * numbers are ignored, and states for commands that were not built are dropped.
     */
    private boolean parserDeviceStatus(MenuState state) {
        if (state == null)
            return false;

        List<String> cmdList = state.getCmdList();
        List<String> statusList = state.getStatusList();
        if (cmdList == null || cmdList.isEmpty() || statusList == null || statusList.isEmpty())
            return false;

        if (cmdList.size() != statusList.size())
            return false;

        for (int i = 0; i < cmdList.size(); i++) {
            int cmdNum = Integer.parseInt(cmdList.get(i));
            int status = Integer.parseInt(statusList.get(i));

            switch (cmdNum) {
                case 2003:
                    if (mLoopRecCmd != null)
                        mLoopRecCmd.setSelected(status);
                    break;
                case 2011:
                    if (mGSensorCmd != null)
                        mGSensorCmd.setSelected(status);
                    break;
                case 2008:
                    mWatermarkOpened = status == 1;
                    break;
            }
        }
        return true;
    }

    /**
     * Uses the status string as the version text. An empty or unparsable reply returns null, which
     * ends in onError.
     */
    private void getDeviceVersion() {
        RxNet.getInstance().getService()
                .cmdSend(URLConstant.GET_DEVICE_VERSION)
                .map(responseBody -> {
                    String xmlStr = responseBody.string();
                    Log.e(TAG, "get device version: " + xmlStr);
                    Status status = ParserUtil.parseStatus(xmlStr);
                    if (status == null || TextUtils.isEmpty(status.getString()))
                        return null;
                    return status.getString();
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getDeviceVersionObserver());
    }

    /**
     * onError and onComplete both go on to getFreeSpace, so a failed version request still lets
     * the storage figures load.
     */
    private DisposableObserver<String> getDeviceVersionObserver() {
        DisposableObserver<String> observer = new DisposableObserver<String>() {
            @Override
            public void onNext(@NonNull String version) {
                mDeviceVersion = version;
                mTvVersion.setText(mDeviceVersion);
            }

            @Override
            public void onError(@NonNull Throwable e) {
                getFreeSpace();
            }

            @Override
            public void onComplete() {
                getFreeSpace();
            }
        };
        addToBag(observer);
        return observer;
    }

    /**
     * Treats the value as bytes and divides by 1024 twice in float, printing two decimals with an
     * M suffix. For example, 5242880 gives "5.00M" and 1610612736 gives "1536.00M". The default
     * locale decides the decimal separator.
     */
    private String getFormattedSpaceString(long bytes) {
        return String.format(Locale.getDefault(), "%.2fM", bytes / 1024f / 1024);
    }

    /**
     * The reply's value must be a decimal long. An empty value ends in onError, and a non-numeric
     * one throws NumberFormatException, which also ends in onError.
     */
    private void getFreeSpace() {
        RxNet.getInstance().getService()
                .cmdSend(URLConstant.GET_FREE_SPACE)
                .map(responseBody -> {
                    String xmlStr = responseBody.string();
                    Log.e(TAG, "get free space: " + xmlStr);
                    Status status = ParserUtil.parseStatus(xmlStr);
                    if (status == null || TextUtils.isEmpty(status.getValue()))
                        return null;
                    return Long.parseLong(status.getValue());
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getFreeSpaceObserver());
    }

    /**
     * Both outcomes continue to getTotalSpace, so that request always follows.
     */
    private DisposableObserver<Long> getFreeSpaceObserver() {
        DisposableObserver<Long> observer = new DisposableObserver<Long>() {
            @Override
            public void onNext(@NonNull Long bytes) {
                mTvTFAvailableSize.setText(getFormattedSpaceString(bytes));
            }

            @Override
            public void onError(@NonNull Throwable e) {
                getTotalSpace();
            }

            @Override
            public void onComplete() {
                getTotalSpace();
            }
        };
        addToBag(observer);
        return observer;
    }

    private void getTotalSpace() {
        RxNet.getInstance().getService()
                .cmdSend(URLConstant.GET_TOTAL_SPACE)
                .map(responseBody -> {
                    String xmlStr = responseBody.string();
                    Log.e(TAG, "get total space: " + xmlStr);
                    Status status = ParserUtil.parseStatus(xmlStr);
                    if (status == null || TextUtils.isEmpty(status.getValue()))
                        return null;
                    return Long.parseLong(status.getValue());
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getTotalSpaceObserver());
    }

    /**
     * Last link of the loading chain. Failures are silent and leave the previous text shown.
     */
    private DisposableObserver<Long> getTotalSpaceObserver() {
        DisposableObserver<Long> observer = new DisposableObserver<Long>() {
            @Override
            public void onNext(@NonNull Long bytes) {
                mTvTFTotalSize.setText(getFormattedSpaceString(bytes));
            }

            @Override
            public void onError(@NonNull Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        };
        addToBag(observer);
        return observer;
    }

    /**
     * Turns the live stream off with "0", sets the date tag to "1" or "0", and turns the stream
     * back on with "1". Each request is sent only after the previous response arrives, and a
     * failed step skips the rest. The reply bodies are only logged, and their content is not
     * checked.
     */
    private void setWatermark(final boolean opened) {
        RxNet.getInstance().getService()
                .cmdSendWithParam(URLConstant.LIVE_STREAM_CTRL, "0")
                .flatMap(responseBody -> {
                    Log.e(TAG, "close live stream: " + responseBody.string());
                    return RxNet.getInstance().getService()
                            .cmdSendWithParam(URLConstant.SET_DATE_TAG,
                                    opened ? "1" : "0");
                }).flatMap(responseBody -> {
                    Log.e(TAG, "set watermark: " + responseBody.string());
                    return RxNet.getInstance().getService()
                            .cmdSendWithParam(URLConstant.LIVE_STREAM_CTRL, "1");
                }).map(responseBody -> {
                    Log.e(TAG, "open live stream: " + responseBody.string());
                    return true;
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(setWatermarkObserver(opened));
    }

    /**
     * onNext stores the new state. onError reapplies mWatermarkOpened, which still holds the old
     * state, through the guarded update, so the switch flips back without sending another request.
     */
    private DisposableObserver<Boolean> setWatermarkObserver(final boolean opened) {
        DisposableObserver<Boolean> observer = new DisposableObserver<Boolean>() {
            @Override
            public void onNext(@NonNull Boolean value) {
                mWatermarkOpened = opened;
            }

            @Override
            public void onError(@NonNull Throwable e) {
                updateWatermarkState();
            }

            @Override
            public void onComplete() {
            }
        };
        addToBag(observer);
        return observer;
    }

    /**
     * The reply is only logged. Any response that arrives without an error counts as success.
     */
    private void formatSDCard() {
        RxNet.getInstance().getService()
                .cmdSend(URLConstant.SDCARD_FORMAT)
                .map(responseBody -> {
                    Log.e(TAG, "format sdcard: " + responseBody.string());
                    return true;
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(formatSDCardObserver());
    }

    /**
     * After success, only the free space is reloaded. The total size is left as shown.
     */
    private DisposableObserver<Boolean> formatSDCardObserver() {
        DisposableObserver<Boolean> observer = new DisposableObserver<Boolean>() {
            @Override
            public void onNext(@NonNull Boolean value) {
            }

            @Override
            public void onError(@NonNull Throwable e) {
                ToastUtils.show("操作失败");
            }

            @Override
            public void onComplete() {
                ToastUtils.show("操作成功");
                getFreeSpace();
            }
        };
        addToBag(observer);
        return observer;
    }

    /**
     * Wraps the reset between stopping and restarting the live stream, in the same order as
     * setWatermark. A failure at any step skips the remaining requests.
     */
    private void systemReset() {
        RxNet.getInstance().getService()
                .cmdSendWithParam(URLConstant.LIVE_STREAM_CTRL, "0")
                .flatMap(responseBody -> {
                    Log.e(TAG, "close live stream: " + responseBody.string());
                    return RxNet.getInstance().getService().cmdSend(URLConstant.SYSTEM_RESET);
                }).flatMap(responseBody -> {
                    Log.e(TAG, "system reset: " + responseBody.string());
                    return RxNet.getInstance().getService()
                            .cmdSendWithParam(URLConstant.LIVE_STREAM_CTRL, "1");
                }).map(responseBody -> {
            Log.e(TAG, "open live stream: " + responseBody.string());
            return true;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(systemResetObserver());
    }

    /**
     * After success, the menu states are reloaded with onlyMenuRequest true, so the version and
     * storage figures are not requested again.
     */
    private DisposableObserver<Boolean> systemResetObserver() {
        DisposableObserver<Boolean> observer = new DisposableObserver<Boolean>() {
            @Override
            public void onNext(@NonNull Boolean value) {
            }

            @Override
            public void onError(@NonNull Throwable e) {
                ToastUtils.show("操作失败");
            }

            @Override
            public void onComplete() {
                ToastUtils.show("操作成功");
                getMenuState(true);
            }
        };
        addToBag(observer);
        return observer;
    }

    /**
     * Each navigation target finishes this screen, which is rebuilt and reloaded when shown again.
     * The loop-recording and G-sensor rows open only once their command is parsed, and they pass
     * the selected index, which is still -1 if no state arrived. Format and reset act only through
     * the confirmation dialog.
     */
    private View.OnClickListener onClickListener = v -> {
        switch (v.getId()) {
            case R.id.tv_title:
                Intent i = new Intent(MenuActivity.this, PreviewActivity.class);
                startActivity(i);
                finish();
                break;
            case R.id.rl_wifi_ssid:
                startActivity(new Intent(this, WifiSSIDSettingActivity.class));
                finish();
                break;
            case R.id.rl_wifi_pwd:
                startActivity(new Intent(this, WifiPwdSettingActivity.class));
                finish();
                break;
            case R.id.rl_loop_rec:
                if (mLoopRecCmd != null) {
                    LoopRecSettingActivity.jump(this, mLoopRecCmd.getSelected());
                    finish();
                }
                break;
            case R.id.rl_gsensor:
                if (mGSensorCmd != null) {
                    GSensorSettingActivity.jump(this, mGSensorCmd.getSelected());
                    finish();
                }
                break;
            case R.id.btn_format_tf:
                showConfirmDialog(0, "存储卡上所有文件都会被抹掉，确定要格式化存储卡？");
                break;
            case R.id.btn_reset:
                showConfirmDialog(1, "恢复初始设定后，设备所有设置都将恢复都初始状态，确定要恢复初始设定？");
                break;
        }
    };

    /**
     * Ignored while mChangedByCode is set. Otherwise each user toggle sends setWatermark at once,
     * and the switch keeps its new position until the device replies, turning back only on error.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = (buttonView, isChecked) -> {
        if (mChangedByCode)
            return;

        setWatermark(isChecked);
    };
}
