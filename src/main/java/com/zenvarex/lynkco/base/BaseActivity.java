/*
 * Base activity for the app's screens. It colors the status bar black, holds a CompositeDisposable
 * for RxJava subscriptions, and passes device notifications and Wi-Fi changes to two empty hooks
 * that subclasses override. Device notifications come from a local broadcast and are received only
 * from onStart to onStop. Wi-Fi changes are watched from onCreate to onDestroy, with a
 * NetworkCallback on Lollipop and later and a CONNECTIVITY_ACTION receiver before that.
 * Subscriptions added with addToBag are disposed at onStop, and the bag itself is disposed and set
 * to null at onDestroy.
 */
package com.zenvarex.lynkco.base;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jaeger.library.StatusBarUtil;
import com.zenvarex.lynkco.service.DeviceNotificationService;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Locale;

public class BaseActivity extends AppCompatActivity {
    private static final String TAG = BaseActivity.class.getSimpleName();
    /**
     * Exists only from onCreate to onDestroy; addToBag outside that window fails on null.
     */
    private CompositeDisposable disposableBag = null;
    private BroadcastReceiver mDeviceNotificationReceiver = null;
    private BroadcastReceiver mWifiStateChangedReceiver = null;
    /**
     * Only one of the two Wi-Fi listeners is ever created, chosen by the SDK level.
     */
    private ConnectivityManager.NetworkCallback mWifiNetworkCallback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onStatusBarSetting();
        // The bag is created before the Wi-Fi listener is registered, so it exists before the
        // first lifecycle event.
        disposableBag = new CompositeDisposable();
        registerWifiStateListener();
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerDeviceNotification();
    }

    @Override
    protected void onStop() {
        super.onStop();

        unregisterDeviceNotification();
        // clear disposes every subscription added so far but leaves the bag usable, so a later
        // onStart can add new ones; dispose in onDestroy would make further adds be disposed at
        // once.
        disposableBag.clear();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterWifiStateListener();

        disposableBag.dispose();
        disposableBag = null;
    }

    private void onStatusBarSetting() {
        StatusBarUtil.setColorNoTranslucent(this, Color.BLACK);
        StatusBarUtil.setDarkMode(this);
    }

    /**
     * Subscriptions added here live until the next onStop.
     */
    protected void addToBag(Disposable disposable) {
        disposableBag.add(disposable);
    }

    /**
     * If a receiver is already registered it is unregistered first, so it is never registered
     * twice; after onStop the field is null, so each onStart builds a new receiver.
     */
    private void registerDeviceNotification() {
        if (null == mDeviceNotificationReceiver) {
            mDeviceNotificationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null) return;

                    if (DeviceNotificationService.ACTION_DEVICE_NOTIFICATION.equals(intent.getAction())) {
                        // -1 marks a missing key, and such intents are dropped; value can still be
                        // null and is passed on as it is.
                        int key = intent.getIntExtra(DeviceNotificationService.EXTRA_NOTIFICATION_KEY, -1);
                        String value = intent.getStringExtra(DeviceNotificationService.EXTRA_NOTIFICATION_VALUE);
                        if (-1 != key) {
                            onDeviceNotification(key, value);
                        }
                    }
                }
            };
        } else {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mDeviceNotificationReceiver);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DeviceNotificationService.ACTION_DEVICE_NOTIFICATION);
        LocalBroadcastManager.getInstance(this).registerReceiver(mDeviceNotificationReceiver, intentFilter);
    }

    private void unregisterDeviceNotification() {
        if (null != mDeviceNotificationReceiver) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mDeviceNotificationReceiver);
            mDeviceNotificationReceiver = null;
        }
    }

    /**
     * Runs once in onCreate; the same re-register step as for device notifications keeps a second
     * call from adding a duplicate callback or receiver.
     */
    @SuppressLint("MissingPermission")
    private void registerWifiStateListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // The request asks for Wi-Fi transport and drops the default TRUSTED requirement, so
            // Wi-Fi networks without that capability also match.
            NetworkRequest networkRequest = new NetworkRequest.Builder()
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();

            if (null == mWifiNetworkCallback) {
                // These callbacks run on a ConnectivityManager thread, not the main thread, so
                // onWifiStateChanged overrides must not touch views directly from them.
                mWifiNetworkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(@NonNull Network network) {
                        super.onAvailable(network);
                        Log.i(TAG, "wifi connection available, os v.%d" + Build.VERSION.SDK_INT);
                        onWifiStateChanged(true);
                    }

                    @Override
                    public void onLost(@NonNull Network network) {
                        super.onLost(network);
                        Log.i(TAG, "wifi connection lost, os v.%d" + Build.VERSION.SDK_INT);
                        onWifiStateChanged(false);
                    }

                    // Only logged; no hook is called, so subclasses hear nothing when no matching
                    // network is found.
                    @Override
                    public void onUnavailable() {
                        super.onUnavailable();
                        Log.i(TAG, "wifi connection unavailable, os v.%d" + Build.VERSION.SDK_INT);
                    }
                };
            } else {
                if (null != connectivityManager) {
                    connectivityManager.unregisterNetworkCallback(mWifiNetworkCallback);
                }
            }

            if (null != connectivityManager) {
                // No timeout: a timed-out request would end for good, and Wi-Fi that connects
                // or drops later would never be reported. The request lasts until onDestroy.
                connectivityManager.requestNetwork(networkRequest, mWifiNetworkCallback);
            }

        } else {
            if (null == mWifiStateChangedReceiver) {
                // Before Lollipop, the system broadcast for connectivity changes is used,
                // registered on this activity rather than through LocalBroadcastManager.
                mWifiStateChangedReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

                            if (networkInfo == null) return;
                            // Only Wi-Fi events reach the hook: CONNECTED maps to true and every
                            // other state, such as CONNECTING or DISCONNECTED, maps to false.
                            if ("WIFI".equals(networkInfo.getTypeName())) {
                                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                                    Log.i(TAG, "wifi connected, os v.%d" + Build.VERSION.SDK_INT);
                                    onWifiStateChanged(true);
                                } else {
                                    Log.i(TAG, String.format(Locale.getDefault(), "wifi new state: %s, os v.%d",
                                            networkInfo.getState(), Build.VERSION.SDK_INT));
                                    onWifiStateChanged(false);
                                }
                            } else if ("MOBILE".equals(networkInfo.getTypeName())) {
                                // mobile network changes are not handled
                            }
                        }
                    }
                };
            } else {
                unregisterReceiver(mWifiStateChangedReceiver);
            }

            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mWifiStateChangedReceiver, filter);
        }
    }

    /**
     * Fields are set to null after unregistering, so a second call does nothing.
     */
    private void unregisterWifiStateListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (null != mWifiNetworkCallback) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (null != connectivityManager) {
                    connectivityManager.unregisterNetworkCallback(mWifiNetworkCallback);
                    mWifiNetworkCallback = null;
                }
            }
        } else {
            if (null != mWifiStateChangedReceiver) {
                unregisterReceiver(mWifiStateChangedReceiver);
                mWifiStateChangedReceiver = null;
            }
        }
    }

    /**
     * Empty by default; subclasses override it to react to a key and value sent by
     * DeviceNotificationService while the activity is started.
     */
    protected void onDeviceNotification(int key, String value) {

    }

    /**
     * Empty by default; on Lollipop and later, true comes from onAvailable and false from onLost
     * of the Wi-Fi callback.
     */
    protected void onWifiStateChanged(boolean isWifiConnected) {

    }
}
