/*
 * Shows a camera device's live video stream over WiFi and sends it control requests through RxNet:
 * switch work mode, start and stop video or audio recording, take a snapshot or a still picture,
 * lock the current recording, and set the video resolution. onCreate switches the device to video
 * mode. That request, success or failure, leads to getMenuState, which reads the menu list and
 * then the active state into the fields that drive the icons, the resolution buttons and the
 * recording clock. Device notifications with key 3020 keep the recording and lock flags current. A
 * WeakHandler runs a one-second recording clock and hides the top panel after a delay. Each
 * request shows the progress dialog, and its observer cancels it when the request ends.
 */
package com.zenvarex.lynkco.main;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextClock;
import android.widget.TextView;

import com.hjq.toast.ToastUtils;
import com.zenvarex.lynkco.R;
import com.zenvarex.lynkco.base.BaseActivity;
import com.zenvarex.lynkco.entity.Command;
import com.zenvarex.lynkco.entity.MenuState;
import com.zenvarex.lynkco.entity.Menus;
import com.zenvarex.lynkco.entity.Status;
import com.zenvarex.lynkco.parser.Parser;
import com.zenvarex.lynkco.parser.XmlParser;
import com.zenvarex.lynkco.service.DeviceNotificationService;
import com.zenvarex.lynkco.util.ParserUtil;
import com.zenvarex.lynkco.util.URLConstant;
import com.zenvarex.lynkco.util.RxNet;
import com.zenvarex.lynkco.util.WeakHandler;
import com.zenvarex.player.XLiveVideoView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PreviewActivity extends BaseActivity implements WeakHandler.IHandler {
    private final static String TAG = PreviewActivity.class.getSimpleName();
    private static final String PHOTO_LIVE_URL = "http://" + URLConstant.HOST + ":8192";    //预览接口url
    /**
     * RTSP stream on the device host; it is the only value mLiveStreamURL ever holds in this
     * class.
     */
    private static final String MOVIE_LIVE_URL = "rtsp://" + URLConstant.HOST + "/xxxx.mov";//预览接口url
    /**
     * Built by parseCommand from the menu items with cmd 2002 (resolution) and 2003 (loop
     * recording). Both stay null until a menu list is parsed, so every reader checks for null
     * first.
     */
    private Command mVideoResolutionCmd = null, mLoopRecCmd = null;
    /**
     * Read by both the first player setup in changeToVideoModeObserver and every reloadLiveStream,
     * so one field sets the stream for both paths.
     */
    private String mLiveStreamURL = MOVIE_LIVE_URL; //This url is for movie-live-stream.
    private XLiveVideoView mLiveView;
    private ProgressDialog mProgressDialog;
    /**
     * mChangedByCode is true while this class checks a resolution button itself; the radio
     * listener then skips sending a command.
     */
    private boolean mIsAudioRecording = false, mRecLocked = false, mIsVideoRecording = false
            , mChangedByCode = false;
    /**
     * mRecordingTime counts seconds shown on the clock. mLoopRecTime is the loop segment length in
     * seconds, or -1 when loop recording is off or unknown; with -1 the clock never wraps back to
     * zero.
     */
    private long mRecordingTime = 0, mLoopRecTime = -1;
    private RadioGroup mRgpResolution;
    private ImageView mIvBack, mIvFiles, mIvSnapshot, mIvVRec;

    /**
     * Values for Message.what that handleMessage switches on; they share one handler, so
     * removeMessages must name the right code.
     */
    public interface Event {
        int UPGRADE_REC_TIME = 0;
        int HIDE_TOP_PANEL=1;
    }

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; stays null until the bind
     * completes.
     */
    private DeviceNotificationService.MBinder mNotificationService = null;
    private TextView mTvRecTime, mTvRecTime1, mTvRecLock, mTvResolution, mTvSetting, mTvARec;
    private RelativeLayout mRlTopPannel;
    private TextClock mTvSystemTime;
    /**
     * Decodes status responses in setVideoRecState, snapshot and takePic; the other requests use
     * ParserUtil or only log the body.
     */
    private Parser parser = new XmlParser();
    private WeakHandler mHandler;
    /**
     * Cleared by the card-removed notification (-103) and set again by the card-inserted one
     * (-102). While false, the lock, record and capture clicks show a toast and send nothing.
     */
    private boolean mSDCradOK = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        mHandler = new WeakHandler(this);
        mLiveView = findViewById(R.id.liveView);
        mTvRecTime1 = findViewById(R.id.tv_preview_rec_time1);
        mRlTopPannel = findViewById(R.id.rl_preview_top_pannel);
        mIvBack = findViewById(R.id.iv_preview_back);
        mTvRecTime = findViewById(R.id.tv_preview_rec_time);
        mTvSystemTime = findViewById(R.id.tv_preview_time);
        mTvRecLock = findViewById(R.id.tv_preview_rec_lock);
        mTvResolution = findViewById(R.id.tv_preview_resolution);
        mTvSetting = findViewById(R.id.tv_preview_setting);
        mTvARec = findViewById(R.id.tv_preview_arec);
        mRgpResolution = findViewById(R.id.rgp_video_resolution);
        // The listener is attached before any code checks a button, so updateVideoResolution must
        // raise mChangedByCode to keep a programmatic check from being sent back to the device.
        mRgpResolution.setOnCheckedChangeListener(onCheckedChangeListener);
        mIvFiles = findViewById(R.id.iv_preview_file);
        mIvVRec = findViewById(R.id.iv_preview_vrec);
        mIvSnapshot = findViewById(R.id.iv_preview_snapshot);
        mLiveView.setOnClickListener(onClickListener);
        mRlTopPannel.setOnClickListener(onClickListener);
        mIvBack.setOnClickListener(onClickListener);
        mTvRecLock.setOnClickListener(onClickListener);
        mTvResolution.setOnClickListener(onClickListener);
        mTvSetting.setOnClickListener(onClickListener);
        mTvARec.setOnClickListener(onClickListener);
        mIvFiles.setOnClickListener(onClickListener);
        mIvVRec.setOnClickListener(onClickListener);
        mIvSnapshot.setOnClickListener(onClickListener);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("操作中，请稍后...");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // With cancel disabled, back presses and outside touches can't dismiss the dialog; only
        // cancelProgressDialog closes it, so each request path must reach it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        // changeToVideoMode shows mProgressDialog at once, so the dialog has to be built above
        // before this call.
        changeToVideoMode();
        // Starts and binds the notification service; stopNotificationService in onDestroy undoes
        // both.
        startNotificationService();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen in any way ends the activity. The next visit runs onCreate again,
        // which switches the device to video mode and reads its state anew.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any queued clock tick or panel-hide message so handleMessage can't touch views
        // after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        stopNotificationService();
        // The player is stopped before release; both follow the service shutdown.
        mLiveView.stop();
        mLiveView.release();
    }

    @Override
    protected void onWifiStateChanged(boolean wifiOK) {
        super.onWifiStateChanged(wifiOK);
        // Losing WiFi cuts every device request, so the screen shows a toast and closes instead of
        // waiting on requests that will fail.
        if (!wifiOK) {
            ToastUtils.show("WiFi连接已断开");
            finish();
        }
    }

    @Override
    protected void onDeviceNotification(int key, String value) {
        super.onDeviceNotification(key, value);
        // Key 3020 carries an integer flag in value. Integer.parseInt throws NumberFormatException
        // on a non-numeric value.
        if (key == 3020) {
            int flag = Integer.parseInt(value);
            // Flags -8 and -11 leave all state as it is.
            if (flag == -8 || flag == -11) return;
            if (flag == -102) {//SD卡已插入
                ToastUtils.show("SD卡已插入");
                mSDCradOK = true;
            } else if (flag == -103) {//SD卡已拔出
                ToastUtils.show("SD卡已被拔出");
                mIsVideoRecording = false;
                mRecLocked = false;
                mSDCradOK = false;
                if (mHandler != null) mHandler.removeMessages(Event.UPGRADE_REC_TIME);
                mTvRecLock.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.mipmap.ic_preview_rec_lock_n), null, null);
                updateVideoRecState();
            } else if (flag == -104) {//录像已锁定
                mRecLocked = true;
                mTvRecLock.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.mipmap.ic_preview_rec_lock_p), null, null);
            } else if (flag == -105) {
                mRecLocked = false;
                mTvRecLock.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.mipmap.ic_preview_rec_lock_n), null, null);
            } else if (flag == -106) {//不处理
            } else if (flag == -107) {//不处理
            } else if (flag == 1) {//录像已开始
                // The guard keeps a start that this screen already recorded locally, in
                // setVideoRecStateObserver or recLockObserver, from resetting the clock a second
                // time.
                if (!mIsVideoRecording) {
                    mRecordingTime = 0;
                    mIsVideoRecording = true;
                    if (mHandler != null) {
                        mHandler.removeMessages(Event.UPGRADE_REC_TIME);
                        // Any pending tick is removed first, so only one clock chain runs; the
                        // first tick comes one second later.
                        mHandler.sendEmptyMessageDelayed(Event.UPGRADE_REC_TIME, 1000);
                    }
                    updateVideoRecState();
                }
            } else if (flag == 2) {//录像已停止
                // Recording stopped. This branch, flag -103 and parserDeviceStatus are the places
                // in this class that clear mIsVideoRecording; setVideoRecStateObserver does
                // nothing on a stop.
                mIsVideoRecording = false;
                mRecLocked = false;
                if (mHandler != null) mHandler.removeMessages(Event.UPGRADE_REC_TIME);
                mTvRecLock.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.mipmap.ic_preview_rec_lock_n), null, null);
                updateVideoRecState();
            }
        }
    }

    private void startNotificationService() {
        Intent intent = new Intent(this, DeviceNotificationService.class);
        // startService keeps the service running apart from the binding; bindService then delivers
        // the binder to mServiceConnection.
        startService(intent);
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
    }

    private void stopNotificationService() {
        if (mNotificationService != null) {
            // stop() is only called when the bind has completed and the binder is still held.
            mNotificationService.stop();
        }
        unbindService(mServiceConnection);
        Intent intent = new Intent(this, DeviceNotificationService.class);
        stopService(intent);
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the service's MBinder type, and start() runs as soon as the
            // connection exists.
            mNotificationService = (DeviceNotificationService.MBinder) service;
            mNotificationService.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mNotificationService = null;
        }
    };

    private View.OnClickListener onClickListener = v -> {
        switch (v.getId()) {
            case R.id.iv_preview_back:
                finish();
                break;
            case R.id.tv_preview_arec:
                // The flag is not changed here; setAudioRecStateObserver flips it only after the
                // device answers.
                setAudioRecState(!mIsAudioRecording);
                break;
            case R.id.tv_preview_rec_lock:
                if (!mSDCradOK) {
                    ToastUtils.show("请插入SD卡");
                    return;
                }
                if (!mRecLocked) {
                    recLock();
                } else {
                    ToastUtils.show("录像已加锁");
                }
                break;
            case R.id.iv_preview_vrec:
                if (!mSDCradOK) {
                    ToastUtils.show("请插入SD卡");
                    return;
                }
                // The current flag is passed as preRecording so the observer can tell a start
                // (false) from a stop (true).
                setVideoRecState(mIsVideoRecording, !mIsVideoRecording);
                break;
            case R.id.iv_preview_snapshot:
                if (!mSDCradOK) {
                    ToastUtils.show("请插入SD卡");
                    return;
                }
                // While recording, the device takes a snapshot from the running recording.
                // Otherwise takePic switches to photo mode and back around the capture.
                if (mIsVideoRecording) snapshot();
                else takePic();
                break;
            case R.id.iv_preview_file:
                if (mIsVideoRecording) {
                    ToastUtils.show("请先停止录像");
                    return;
                }
                // Opening the album or menu is refused while recording. The activity finishes
                // after starting the next screen, and onStop would finish it anyway.
                startActivity(new Intent(PreviewActivity.this, OnlineAlbumActivity.class));
                finish();
                break;
            case R.id.tv_preview_resolution:
                // Toggles the resolution panel only; no request is sent until a radio button
                // changes.
                if (mRgpResolution.getVisibility() == View.VISIBLE) {
                    mRgpResolution.setVisibility(View.GONE);
                } else {
                    mRgpResolution.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.tv_preview_setting:
                if (mIsVideoRecording) {
                    ToastUtils.show("请先停止录像");
                    return;
                }
                startActivity(new Intent(PreviewActivity.this, MenuActivity.class));
                finish();
                break;
            case R.id.liveView:
                // Tapping the video shows the top panel, hides the small clock and schedules
                // HIDE_TOP_PANEL in 10 seconds. Nothing is scheduled while the panel is already
                // visible, so taps don't stack hide messages.
                if (mRlTopPannel.getVisibility() != View.VISIBLE) {
                    mTvRecTime1.setVisibility(View.GONE);
                    mRlTopPannel.setVisibility(View.VISIBLE);
                    mHandler.sendEmptyMessageDelayed(Event.HIDE_TOP_PANEL, 10000);
                }
                break;
            case R.id.rl_preview_top_pannel:
                // Tapping the panel hides it at once and removes the pending auto-hide, so the
                // delayed message can't fire later.
                if (mRlTopPannel.getVisibility() == View.VISIBLE) {
                    mHandler.removeMessages(Event.HIDE_TOP_PANEL);
                    mRlTopPannel.setVisibility(View.GONE);
                    if (mIsVideoRecording) {
                        mTvRecTime1.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }
    };

    private RadioGroup.OnCheckedChangeListener onCheckedChangeListener = (group, checkedId) -> {
        // A user change during recording is refused with a toast; code-driven checks pass through
        // so the buttons can follow the device state.
        if (!mChangedByCode && mIsVideoRecording) {
            ToastUtils.show("请先停止录像");
            return;
        }
        // The button order maps to positions 0, 1 and 2, which are sent as the
        // SET_VIDEO_RESOLUTION parameter and stored as the command's selected value. Any other id
        // leaves -1, and nothing is sent.
        int resoluPos = -1;
        switch (checkedId) {
            case R.id.rbtn_resolution_1080:
                resoluPos = 0;
                break;
            case R.id.rbtn_resolution_720:
                resoluPos = 1;
                break;
            case R.id.rbtn_resolution_wvga:
                resoluPos = 2;
                break;
        }
        // Only user changes send a request; a check made by updateVideoResolution is skipped here.
        if (resoluPos >= 0 && !mChangedByCode) {
            setVideoResolution(resoluPos);
        }
        // Reset on every call so the next change counts as a user change.
        mChangedByCode = false;
    };

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case Event.UPGRADE_REC_TIME:
                // The clock wraps when it reaches the loop length. With mLoopRecTime 180, a tick
                // at 179 shows 00:03:00 and the next one resets to 00:00:00. With -1 it counts up
                // without limit.
                if (mRecordingTime >= mLoopRecTime && mLoopRecTime != -1) {
                    mRecordingTime = 0;
                } else {
                    mRecordingTime++;
                }
                updateRecTime(mRecordingTime);
                // Each tick schedules the next one, so the clock runs until the message is
                // removed, in onDestroy, on a stop or card-removed flag, or when a new start
                // restarts it.
                mHandler.sendEmptyMessageDelayed(Event.UPGRADE_REC_TIME, 1000);
                break;
            case Event.HIDE_TOP_PANEL:
                // Fired 10 seconds after the panel was shown; the small clock replaces it only
                // while recording.
                mRlTopPannel.setVisibility(View.GONE);
                if(mIsVideoRecording) mTvRecTime1.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void showProgressDialog() {
        // Overlapping requests share one dialog; the isShowing checks keep show and cancel from
        // being called twice.
        if (mProgressDialog != null && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    private void cancelProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
        }
    }

    private void reloadLiveStream() {
        // Builds a fresh player for the same URL. The listeners have to be set again on it, and
        // each calls this method again, so the stream restarts whenever it ends or fails.
        mLiveView.recreatePlayer(mLiveStreamURL, true);
        mLiveView.setOnCompletionListener(mp -> {
            Log.e(TAG, "on player complete1");
            reloadLiveStream();
        });
        mLiveView.setOnErrorListener((mp, what, extra) -> {
            Log.e(TAG, "on player error1: " + what);
            reloadLiveStream();
            return true;
        });
        mLiveView.prepareAsync();
    }

    private void updateRecTime(long time) {
        // Splits seconds into hours, minutes and seconds. 3725 gives 1 hour, 125 % 60 = 5 and 125
        // / 60 = 2, so 01:02:05. Hours aren't capped, so 360000 seconds or more prints more than
        // two hour digits.
        String timeText = String.format(Locale.getDefault(), "%02d:%02d:%02d",
                time / 3600, time % 3600 / 60, time % 3600 % 60);
        // Both clock views get the same text: the one in the top panel and the small one shown
        // while the panel is hidden.
        mTvRecTime.setText(timeText);
        mTvRecTime1.setText(timeText);
    }

    private void updateAudioRecState() {
        if (mIsAudioRecording) {
            mTvARec.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.mipmap.ic_preview_arec_p), null, null);
        } else {
            mTvARec.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.mipmap.ic_preview_arec_n), null, null);
        }
    }

    private void updateVideoRecState() {
        // When recording, the small clock appears only if the top panel is hidden, matching the
        // panel click and auto-hide paths.
        if (mIsVideoRecording) {
            mIvVRec.setImageResource(R.mipmap.ic_preview_vrec_p);
            mTvRecTime.setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.mipmap.ic_preview_recoding), null, null, null);
            if (mRlTopPannel.getVisibility() != View.VISIBLE) {
                mTvRecTime1.setVisibility(View.VISIBLE);
            }
        } else {
            // When not recording, the lock icon and both clocks are reset. mRecLocked itself is
            // cleared by the callers that change the flag.
            mTvRecLock.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.mipmap.ic_preview_rec_lock_n), null, null);
            mIvVRec.setImageResource(R.mipmap.ic_preview_vrec_n);
            mTvRecTime.setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.mipmap.ic_preview_no_rec), null, null, null);
            mTvRecTime1.setVisibility(View.GONE);
            mTvRecTime.setText("00:00:00");
            mTvRecTime1.setText("00:00:00");
        }
    }

    /**
     * Sets mChangedByCode before checking a button so the radio listener does not send the
     * selection back to the device. Only positions 0 to 2 map to a button.
     */
    private void updateVideoResolution(int videoResoluPos) {
        mChangedByCode = true;
        if (videoResoluPos >= 0 && mVideoResolutionCmd != null) {
            // The command's selected value is stored too, so it matches the checked button.
            mVideoResolutionCmd.setSelected(videoResoluPos);
            RadioButton rbtnResolution;
            switch (videoResoluPos) {
                case 0:
                    rbtnResolution = mRgpResolution.findViewById(R.id.rbtn_resolution_1080);
                    rbtnResolution.setChecked(true);
                    break;
                case 1:
                    rbtnResolution = mRgpResolution.findViewById(R.id.rbtn_resolution_720);
                    rbtnResolution.setChecked(true);
                    break;
                case 2:
                    rbtnResolution = mRgpResolution.findViewById(R.id.rbtn_resolution_wvga);
                    rbtnResolution.setChecked(true);
                    break;
            }
        }
        // Cleared here too: a button already checked, or no button, fires no listener.
        mChangedByCode = false;
    }

    private void changeToVideoMode() {
        showProgressDialog();
        // Sends SET_WORK_MODE with "1". Any response body counts as success; it is only logged.
        RxNet.getInstance()
                .getService()
                .cmdSendWithParam(URLConstant.SET_WORK_MODE, "1")
                .map(responseBody -> {
                    String response = responseBody.string();
                    Log.e(TAG, "change to video mode: " + response);
                    return true;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnDispose(this::cancelProgressDialog)
                .subscribe(changeToVideoModeObserver());
    }

    private DisposableObserver<Boolean> changeToVideoModeObserver() {
        DisposableObserver<Boolean> observer = new DisposableObserver<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                // The player starts only when this mode switch succeeds, with the same
                // restart-on-completion and restart-on-error listeners as reloadLiveStream.
                mLiveView.setStartOnPrepared(true);
                mLiveView.setDataSource(mLiveStreamURL);
                mLiveView.setOnCompletionListener(mp -> {
                    Log.e(TAG, "on player complete1");
                    reloadLiveStream();
                });
                mLiveView.setOnErrorListener((mp, what, extra) -> {
                    Log.e(TAG, "on player error1: " + what);
                    reloadLiveStream();
                    return true;
                });
                mLiveView.prepareAsync();
            }

            @Override
            public void onError(Throwable e) {
                // The state read runs after a failure as well, so the icons and buttons still
                // load. The dialog stays up until getMenuStateObserver ends.
                getMenuState();
            }

            @Override
            public void onComplete() {
                // onComplete follows onNext on success, so the state read starts after the player
                // setup has been issued.
                getMenuState();
            }
        };
        // Each observer factory registers its observer through the base class's addToBag before
        // returning it for subscribe.
        addToBag(observer);
        return observer;
    }

    private void getMenuState() {
        RxNet.getInstance()
                .getService()
                .cmdSend(URLConstant.GET_MENU_LIST)    // view menu
                .flatMap(responseBody -> {
                    String response = responseBody.string();
                    Log.e(TAG, "get menu list: " + response);
                    Menus menus = ParserUtil.parseMenus(response);
                    if (menus != null) {
                        parseCommand(menus);
                        Log.e(TAG, "video resolution: " + mVideoResolutionCmd);
                    } else {
                        // In RxJava, a null return from a flatMap mapper is an error, so a body
                        // that fails to parse ends the chain in onError and only closes the
                        // dialog.
                        return null;
                    }
                    return RxNet.getInstance().getService().cmdSend(URLConstant.GET_MENU_ACTIVE_STATE);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .map(responseBody -> {
                    String response = responseBody.string();
                    Log.e(TAG, "get menu active state: " + response);
                    MenuState menuState = ParserUtil.parseMenuState(response);
                    if (menuState != null) {
                        if (!parserDeviceStatus(menuState)) {
                            // A null return from map likewise ends the chain in onError, so onNext
                            // only runs when the state was fully applied.
                            return null;
                        }
                    } else {
                        return null;
                    }
                    return true;
                })
                .subscribeOn(Schedulers.io())
                .doOnDispose(this::cancelProgressDialog)
                .subscribe(getMenuStateObserver());
    }

    private DisposableObserver<Boolean> getMenuStateObserver() {
        DisposableObserver<Boolean> observer = new DisposableObserver<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                // Refreshes the audio and video icons from the flags parserDeviceStatus just set.
                // updateVideoResolution checks a button only for positions 0 to 2.
                updateAudioRecState();
                updateVideoRecState();
                if (mVideoResolutionCmd != null)
                    updateVideoResolution(mVideoResolutionCmd.getSelected());
            }

            @Override
            public void onError(Throwable e) {
                cancelProgressDialog();
            }

            @Override
            public void onComplete() {
                cancelProgressDialog();
            }
        };
        addToBag(observer);
        return observer;
    }

    private Command transCommand(Menus.Item item) {
        // Returns null when the item, its menu list or its options are missing or empty, and the
        // caller keeps its field null.
        if (item == null) return null;
        Menus.MenuList menuList = item.getMenuList();
        if (menuList == null) return null;
        List<Menus.Option> options = menuList.getOptionList();
        if (options == null || options.isEmpty()) return null;
        Command command = new Command();
        List<Command.Option> commandOptions = new ArrayList<>();
        for (int i = 0; i < options.size(); i++) {
            Menus.Option option = options.get(i);
            // Null options are skipped, so a list position can differ from an option's parsed
            // index.
            if (option == null) continue;
            Command.Option cmdOption = new Command.Option();
            // Integer.parseInt throws on a non-numeric index or cmd, and the whole menu request
            // then fails in onError.
            cmdOption.setIndex(Integer.parseInt(option.getIndex()));
            cmdOption.setName(option.getId());
            commandOptions.add(cmdOption);
        }
        command.setOptions(commandOptions);
        command.setCmd(Integer.parseInt(item.getCmd()));
        // -1 means nothing is selected until parserDeviceStatus applies the device state.
        command.setSelected(-1);
        return command;
    }

    private boolean parseCommand(Menus menus) {
        // Returns false only for a missing or empty item list; finding neither command still
        // returns true.
        if (menus == null) return false;
        List<Menus.Item> itemList = menus.getItemList();
        if (itemList == null || itemList.isEmpty()) return false;
        for (Menus.Item item : itemList) {
            if (item == null) continue;
            // The scan stops once both commands are set. A field that is already filled from an
            // earlier call isn't rebuilt, unless the other is still null and a later item repeats
            // its cmd.
            if (mVideoResolutionCmd != null && mLoopRecCmd != null) break;
            int cmd = Integer.parseInt(item.getCmd());
            if (cmd == 2002) {
                mVideoResolutionCmd = transCommand(item);
            } else if (cmd == 2003) {
                mLoopRecCmd = transCommand(item);
            }
        }
        return true;
    }

    private boolean parserDeviceStatus(MenuState menuState) {
        if (menuState == null) return false;
        List<String> cmdList = menuState.getCmdList();
        List<String> statusList = menuState.getStatusList();
        // The cmd and status lists are parallel: entry i of one goes with entry i of the other.
        // Empty or missing lists, or lists of different length, return false and the chain fails.
        if (cmdList != null && !cmdList.isEmpty() && statusList != null && !statusList.isEmpty()) {
            if (cmdList.size() != statusList.size()) return false;
            for (int i = 0; i < cmdList.size(); i++) {
                int menuType = Integer.parseInt(cmdList.get(i));
                int statusValue = Integer.parseInt(statusList.get(i));
                switch (menuType) {
                    case 2002:
                        if (mVideoResolutionCmd != null) {
                            // The device status value is stored as the selected position, and
                            // getMenuStateObserver then checks the matching radio button.
                            mVideoResolutionCmd.setSelected(statusValue);
                        }
                        break;
                    case 2003:
                        if (mLoopRecCmd != null) {
                            mLoopRecCmd.setSelected(statusValue);
                            // The status value is used as a position in the options list. A
                            // position past the end throws IndexOutOfBoundsException, and the
                            // state read fails.
                            String text = mLoopRecCmd.getOptions().get(statusValue).getName();
                            // OFF in any case turns looping off. Otherwise the first run of digits
                            // is taken as minutes: a name whose first number is 5 gives 300
                            // seconds. A name with no digits also gives -1.
                            if ("OFF".equalsIgnoreCase(text)) {
                                mLoopRecTime = -1;
                            } else {
                                Pattern pattern = Pattern.compile("([0-9]+)");
                                Matcher matcher = pattern.matcher(text);
                                if (matcher.find()) {
                                    mLoopRecTime = Integer.parseInt(matcher.group()) * 60;
                                } else {
                                    mLoopRecTime = -1;
                                }
                            }
                            Log.e(TAG, "parse loop rec time: " + mLoopRecTime);
                        }
                        break;
                    case 2007:
                        // Type 2007 sets the audio recording flag: 1 means on, any other value
                        // means off.
                        mIsAudioRecording = (statusValue == 1);
                        break;
                    case 2016:
                        mIsVideoRecording = (statusValue == 1);
                        // When the device is already recording, the elapsed time is fetched so the
                        // clock resumes from the device's count instead of zero.
                        if (mIsVideoRecording) getRecordingTime();
                        break;
                    case 8124:
                        // Type 8124 is the lock state; the flag and the icon change together.
                        if (statusValue == 1) {
                            mRecLocked = true;
                            mTvRecLock.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.mipmap.ic_preview_rec_lock_p), null, null);
                        } else {
                            mRecLocked = false;
                            mTvRecLock.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.mipmap.ic_preview_rec_lock_n), null, null);
                        }
                        break;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    private void getRecordingTime() {
        RxNet.getInstance()
                .getService()
                .cmdSend(URLConstant.GET_VIDEO_REC_TIME)
                .map(responseBody -> {
                    String response = responseBody.string();
                    Log.e(TAG, "get recording time: " + response);
                    Status status = ParserUtil.parseStatus(response);
                    // A missing or empty value gives 0; a failed request or a non-numeric value
                    // ends the chain in onError, which starts the clock from 0 too.
                    if (status != null && !TextUtils.isEmpty(status.getValue())) {
                        return Long.parseLong(status.getValue());
                    }
                    return 0L;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnDispose(this::cancelProgressDialog)
                .subscribe(getRecordingTimeObserver());
    }

    private DisposableObserver<Long> getRecordingTimeObserver() {
        DisposableObserver<Long> observer = new DisposableObserver<Long>() {
            @Override
            public void onNext(Long time) {
                // The tick is restarted from the fetched value; removing any pending tick first
                // keeps a single clock chain.
                mRecordingTime = time;
                updateRecTime(time);
                mHandler.removeMessages(Event.UPGRADE_REC_TIME);
                mHandler.sendEmptyMessageDelayed(Event.UPGRADE_REC_TIME, 1000);
            }

            @Override
            public void onError(Throwable e) {
                // A failed time request starts the clock from 0 rather than leaving it still.
                onNext(0L);
            }

            @Override
            public void onComplete() {
            }
        };
        addToBag(observer);
        return observer;
    }

    private void setAudioRecState(boolean audioRec) {
        showProgressDialog();
        RxNet.getInstance()
                .getService()
                .cmdSendWithParam(URLConstant.SET_AUDIO_RECORD, audioRec ? "1" : "0")
                .map(responseBody -> {
                    String response = responseBody.string();
                    Log.e(TAG, "set audio recording: " + response);
                    // Any response body counts as success, whatever status it parses to.
                    ParserUtil.parseStatus(response);
                    return true;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnDispose(this::cancelProgressDialog)
                .subscribe(setAudioRecStateObserver());
    }

    private DisposableObserver<Boolean> setAudioRecStateObserver() {
        DisposableObserver<Boolean> observer = new DisposableObserver<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                // Flips the local flag rather than using the requested value. The click handler
                // always requests the opposite of the flag, so the two agree as long as the flag
                // doesn't change while the request is in flight.
                mIsAudioRecording = !mIsAudioRecording;
                updateAudioRecState();
            }

            @Override
            public void onError(Throwable e) {
                cancelProgressDialog();
                ToastUtils.show("操作失败");
            }

            @Override
            public void onComplete() {
                cancelProgressDialog();
                ToastUtils.show("操作成功");
            }
        };
        addToBag(observer);
        return observer;
    }

    private void setVideoRecState(boolean preRecording, boolean videoRec) {
        showProgressDialog();
        RxNet.getInstance()
                .getService()
                .cmdSendWithParam(URLConstant.SET_VIDEO_RECORD, videoRec ? "1" : "0")
                .map(responseBody -> {
                    String response = responseBody.string();
                    // In Java, throw null raises a NullPointerException, so an empty body ends in
                    // onError with the generic failure toast.
                    if (TextUtils.isEmpty(response)) throw null;
                    Log.e(TAG, "set video recording: " + response);
                    Status status = parser.parse(response, Status.class);
                    int statusCode = Integer.parseInt(status.getStatus());
                    switch (statusCode) {
                        case 0:
                            return true;
                        case -37:
                            ToastUtils.show("存储卡故障，请本机格式化！");
                            break;
                        case -36:
                            ToastUtils.show("存储卡错误");
                            break;
                        case -26:
                            ToastUtils.show("请插入SD卡");
                            break;
                        case -11:
                            ToastUtils.show("卡已满");
                            break;
                        case 10:
                            ToastUtils.show("请先停止录像");
                            break;
                    }
                    // Known codes have shown their own toast before this throw. An unknown code
                    // shows none, since onError stays silent for IllegalStateException.
                    throw new IllegalStateException();
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnDispose(this::cancelProgressDialog)
                .subscribe(setVideoRecStateObserver(preRecording));
    }

    private DisposableObserver<Boolean> setVideoRecStateObserver(boolean preRecording) {
        DisposableObserver<Boolean> observer = new DisposableObserver<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                // Only a start changes local state here: the stream reloads, the flag is set and
                // the clock starts from 0. On a stop, the flag-2 notification clears the flag.
                if (!preRecording) {
                    reloadLiveStream();
                    mIsVideoRecording = true;
                    mRecordingTime = 0;
                    if (mHandler != null) {
                        mHandler.removeMessages(Event.UPGRADE_REC_TIME);
                        mHandler.sendEmptyMessageDelayed(Event.UPGRADE_REC_TIME, 1000);
                    }
                    updateVideoRecState();
                }
            }

            @Override
            public void onError(Throwable e) {
                cancelProgressDialog();
                // IllegalStateException marks a status the device rejected, whose toast is already
                // shown; other failures get the generic toast.
                if (!(e instanceof IllegalStateException)) {
                    ToastUtils.show("操作失败");
                }
            }

            @Override
            public void onComplete() {
                cancelProgressDialog();
                ToastUtils.show("操作成功");
            }
        };
        addToBag(observer);
        return observer;
    }

    private void snapshot() {
        showProgressDialog();
        RxNet.getInstance()
                .getService()
                .cmdSend(URLConstant.SNAPSHOT)
                .map(responseBody -> {
                    String response = responseBody.string();
                    if (TextUtils.isEmpty(response)) throw null;
                    Log.e(TAG, "snapshot: " + response);
                    Status status = parser.parse(response, Status.class);
                    int statusCode = Integer.parseInt(status.getStatus());
                    switch (statusCode) {
                        case 0:
                            return true;
                        case -37:
                            ToastUtils.show("存储卡故障，请本机格式化！");
                            break;
                        case -36:
                            ToastUtils.show("存储卡错误");
                            break;
                        case -26:
                            ToastUtils.show("请插入SD卡");
                            break;
                        case -11:
                            ToastUtils.show("卡已满");
                            break;
                        case 10:
                            ToastUtils.show("请先停止录像");
                            break;
                    }
                    // Unlike the other status checks, this observer's onError always shows the
                    // generic toast as well, so a known code shows two toasts.
                    throw new IllegalStateException("");
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnDispose(this::cancelProgressDialog)
                .subscribe(snapshotObserver());
    }

    private DisposableObserver<Boolean> snapshotObserver() {
        DisposableObserver<Boolean> observer = new DisposableObserver<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
            }

            @Override
            public void onError(Throwable e) {
                cancelProgressDialog();
                ToastUtils.show("操作失败");
            }

            @Override
            public void onComplete() {
                cancelProgressDialog();
                ToastUtils.show("操作成功");
            }
        };
        addToBag(observer);
        return observer;
    }

    private void takePic() {
        showProgressDialog();
        RxNet.getInstance()
                .getService()
                .cmdSendWithParam(URLConstant.SET_WORK_MODE, "0")
                .flatMap(responseBody -> {
                    String response = responseBody.string();
                    if (TextUtils.isEmpty(response)) throw null;
                    Log.e(TAG, "set photo mode: " + response);
                    Status status = parser.parse(response, Status.class);
                    int statusCode = Integer.parseInt(status.getStatus());
                    switch (statusCode) {
                        case 0:
                            // Status 0 chains the TAKE_PIC request; every other status ends in the
                            // throw below.
                            return RxNet.getInstance().getService().cmdSend(URLConstant.TAKE_PIC);
                        case -37:
                            ToastUtils.show("存储卡故障，请本机格式化！");
                            break;
                        case -36:
                            ToastUtils.show("存储卡错误");
                            break;
                        case -26:
                            ToastUtils.show("请插入SD卡");
                            break;
                        case -11:
                            ToastUtils.show("卡已满");
                            break;
                        case 10:
                            ToastUtils.show("请先停止录像");
                            break;
                    }
                    throw new IllegalStateException();
                })
                .flatMap(responseBody -> {
                    String response = responseBody.string();
                    Log.e(TAG, "take pic: " + response);
                    // Any TAKE_PIC response moves on to restore video mode, so the device isn't
                    // left in photo mode.
                    return RxNet.getInstance().getService().cmdSendWithParam(URLConstant.SET_WORK_MODE, "1");
                })
                .map(responseBody -> {
                    String response = responseBody.string();
                    Log.e(TAG, "set video mode: " + response);
                    return true;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnDispose(this::cancelProgressDialog)
                .subscribe(takePicObserver());
    }

    private DisposableObserver<Boolean> takePicObserver() {
        DisposableObserver<Boolean> observer = new DisposableObserver<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                // The mode switches break the stream, so it is reloaded once video mode is
                // restored.
                reloadLiveStream();
            }

            @Override
            public void onError(Throwable e) {
                cancelProgressDialog();
                if (!(e instanceof IllegalStateException)) {
                    ToastUtils.show("操作失败");
                }
            }

            @Override
            public void onComplete() {
                cancelProgressDialog();
                ToastUtils.show("操作成功");
            }
        };
        addToBag(observer);
        return observer;
    }

    private void recLock() {
        showProgressDialog();
        RxNet.getInstance()
                .getService()
                .cmdSend(URLConstant.REC_LOCK)
                .map(responseBody -> {
                    String response = responseBody.string();
                    Log.e(TAG, "rec lock: " + response);
                    return true;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnDispose(this::cancelProgressDialog)
                .subscribe(recLockObserver());
    }

    private DisposableObserver<Boolean> recLockObserver() {
        DisposableObserver<Boolean> observer = new DisposableObserver<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                // Locking can start recording on the device, so the flag and a fresh clock are set
                // here when not yet recording. The guard on flag 1 then skips a second reset.
                reloadLiveStream();
                if (!mIsVideoRecording) {
                    mRecordingTime = 0;
                    mIsVideoRecording = true;
                    if (mHandler != null) {
                        mHandler.removeMessages(Event.UPGRADE_REC_TIME);
                        mHandler.sendEmptyMessageDelayed(Event.UPGRADE_REC_TIME, 1000);
                    }
                }
                updateVideoRecState();
            }

            @Override
            public void onError(Throwable e) {
                cancelProgressDialog();
                ToastUtils.show("操作失败");
            }

            @Override
            public void onComplete() {
                cancelProgressDialog();
                ToastUtils.show("操作成功");
            }
        };
        addToBag(observer);
        return observer;
    }

    private void setVideoResolution(int pos) {
        showProgressDialog();
        RxNet.getInstance()
                .getService()
                .cmdSendWithParam(URLConstant.SET_VIDEO_RESOLUTION, String.valueOf(pos))
                .map(responseBody -> {
                    String response = responseBody.string();
                    Log.e(TAG, "set video resolution: " + response);
                    return true;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnDispose(this::cancelProgressDialog)
                .subscribe(setVideoResolutionObserver(pos));
    }

    private DisposableObserver<Boolean> setVideoResolutionObserver(int resoluPos) {
        DisposableObserver<Boolean> observer = new DisposableObserver<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                if (mVideoResolutionCmd != null) {
                    // The new position is stored only once the device answers, and the stream
                    // reloads at the new resolution.
                    mVideoResolutionCmd.setSelected(resoluPos);
                }
                reloadLiveStream();
            }

            @Override
            public void onError(Throwable e) {
                // A failed change only closes the dialog; mVideoResolutionCmd keeps its old
                // selected position.
                cancelProgressDialog();
            }

            @Override
            public void onComplete() {
                cancelProgressDialog();
            }
        };
        addToBag(observer);
        return observer;
    }
}
