/*
 * Lists the saved cameras and, after a handshake over Wi-Fi, opens the preview, menu or online
 * album screen. viewInit finds the views, builds the adapter over mDeviceList and gets the Wi-Fi
 * and connectivity managers, then checks permissions. initDeviceList reloads mDeviceList from the
 * database, marking a device online when its SSID is in the latest Wi-Fi scan. checkConnection
 * binds the process to Wi-Fi and chains four device commands. Only when every step reports status
 * "0" does the observer save the current SSID and start the chosen activity. Every path into
 * checkConnection expects viewInit to have set the managers and the progress dialog.
 */
package com.zenvarex.lynkco.main;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.hjq.toast.ToastUtils;
import com.zenvarex.lynkco.R;
import com.zenvarex.lynkco.adapter.DeviceListAdapter;
import com.zenvarex.lynkco.base.BaseFragment;
import com.zenvarex.lynkco.db.DBManager;
import com.zenvarex.lynkco.dialog.ConfirmDialog;
import com.zenvarex.lynkco.entity.Device;
import com.zenvarex.lynkco.entity.Status;
import com.zenvarex.lynkco.util.FileUtil;
import com.zenvarex.lynkco.util.URLConstant;
import com.zenvarex.lynkco.util.ParserUtil;
import com.zenvarex.lynkco.util.RxNet;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class DeviceFragment extends BaseFragment {

    private static final String TAG = DeviceFragment.class.getSimpleName();
    /**
     * Request code that onRequestPermissionsResult checks, so it handles only the request made in
     * viewInit.
     */
    private static final int PERMISSION_REQUEST_CODE = 10086;
    /**
     * Accepted device IDs. Step 1 of checkConnection compares the status string of the ID reply
     * against this array and stops the chain on any other value.
     */
    private final String[] DEVICE_IDS = new String[]{
            "ZXKJ518",
            "ZXKJ611",
    };

    private ImageView mIvConnectDevice;
    private SwipeRefreshLayout mSrlDeviceList;
    private RecyclerView mRvDeviceList;
    private RelativeLayout mRlNoDevice;
    private DeviceListAdapter mDeviceListAdapter;
    private WifiManager mWifiManager;
    private ConnectivityManager mConnectivityManager;

    private List<Device> mDeviceList = new ArrayList<>();
    private ProgressDialog mProgressDialog = null;
    private ConfirmDialog confirmDialog = null;
    /**
     * Formats "yyyy-MM-dd HH:mm:ss". checkConnection splits the result at the space, sending the
     * part before it as the date and the part after it as the time.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    private View.OnClickListener onClickListener = v -> checkConnection(PreviewActivity.class);
    /**
     * initDeviceList runs synchronously, so the spinner can be turned off right after it returns.
     */
    private final SwipeRefreshLayout.OnRefreshListener onRefreshListener = () -> {
        initDeviceList();
        mSrlDeviceList.setRefreshing(false);
    };
    private DeviceListAdapter.onDeviceItemClickListener onDeviceItemClickListener = new DeviceListAdapter.onDeviceItemClickListener() {
        @Override
        public void onPlayClick(int position) {
            Log.e(TAG, position + " play clicked");
            Device device = mDeviceList.get(position);
            // Quotes are stripped from the SSID, so it can be compared directly with the stored
            // device SSID.
            String ssid = getConnectedWifiSSID();

            // Three gates apply, checked in this order: the device is online in the last scan, the
            // phone is on some Wi-Fi, and that Wi-Fi is this device's SSID. The other handlers
            // below repeat the same gates.
            if (!device.isOnline()) return;
            if (TextUtils.isEmpty(ssid)) return;
            if (!device.getSSID().equals(ssid)) return;
            checkConnection(PreviewActivity.class);
        }

        @Override
        public void onSettingClick(int position) {
            Log.e(TAG, position + " setting clicked");
            Device device = mDeviceList.get(position);
            String ssid = getConnectedWifiSSID();

            if (!device.isOnline()) return;
            if (TextUtils.isEmpty(ssid)) return;
            if (!device.getSSID().equals(ssid)) return;
            checkConnection(MenuActivity.class);
        }

        @Override
        public void onDownloadClick(int position) {
            Log.e(TAG, position + " download clicked");
            Device device = mDeviceList.get(position);
            String ssid = getConnectedWifiSSID();

            if (!device.isOnline()) return;
            if (TextUtils.isEmpty(ssid)) return;
            if (!device.getSSID().equals(ssid)) return;
            checkConnection(OnlineAlbumActivity.class);
        }

        @Override
        public void onDeleteClick(int position) {
            Log.e(TAG, position + " delete clicked");
            Device device = mDeviceList.get(position);
            Log.e(TAG, position + " delete device: " + device.getSSID());

            // Deletion is deferred to the confirm dialog's listener.
            showConfirmDialog(device);
        }
    };


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void viewInit(View view) {

        mIvConnectDevice = view.findViewById(R.id.iv_connect_device);
        mSrlDeviceList = view.findViewById(R.id.srl_device_list);
        mRvDeviceList = view.findViewById(R.id.rv_device_list);
        mRlNoDevice = view.findViewById(R.id.rl_no_devices);

        mIvConnectDevice.setOnClickListener(onClickListener);
        mSrlDeviceList.setOnRefreshListener(onRefreshListener);

        mRvDeviceList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        mDeviceListAdapter = new DeviceListAdapter(mDeviceList);
        mDeviceListAdapter.setOnDeviceItemClickListener(onDeviceItemClickListener);
        mRvDeviceList.setAdapter(mDeviceListAdapter);

        // Built once per view; showProgressDialog and cancelProgressDialog only toggle this
        // instance. It is not cancelable, so the user cannot dismiss it while the command chain
        // runs.
        mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setMessage("操作中，请稍后...");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);

        // The application context is used for the Wi-Fi manager, so it is not tied to this
        // fragment's activity.
        mWifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        List<String> permissions = new ArrayList<>();

        // 判断是否有获取wifi列表和连接信息的权限
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        // 判断是否有读写文件的权限
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // With both permissions held, the local folder is created and, only if Wi-Fi is on, the
        // list is loaded and a connection attempt starts at once. With Wi-Fi off the list stays
        // unloaded until onResume or a Wi-Fi state change.
        if (permissions.isEmpty()) {
            // 已经获取到权限
            FileUtil.createLocalFileDir();
            if (!mWifiManager.isWifiEnabled()) return;
            initDeviceList();
            checkConnection(PreviewActivity.class);

        } else {
            // Below Android M, permissions are granted at install, so this branch is not reached
            // there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), PERMISSION_REQUEST_CODE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        initDeviceList();
    }

    @Override
    protected void onWifiStateChanged(boolean enabled) {
        super.onWifiStateChanged(enabled);
        Log.e(TAG, "aaaaaaa");
        // Skipped when detached. The reload is posted to the UI thread because initDeviceList
        // changes view visibility and notifies the adapter.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                initDeviceList();
            });
        }
    }

    @Override
    public int viewId() {
        return R.layout.fragment_device;
    }

    private void showProgressDialog() {
        if (mProgressDialog != null && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    private void cancelProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
        }
    }

    private void showConfirmDialog(Device device) {
        // The dialog is built lazily and reused, while the confirm listener is set anew on each
        // call. That way it acts on the device just tapped rather than the first one.
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(getContext());
            confirmDialog.setTitle("提示");
            confirmDialog.setCancelListener(v -> {
                dismissConfirmDialog();
            });
        }

        confirmDialog.setContent("确定删除摄像机:\n" + device.getSSID() + "?");
        confirmDialog.setConfirmListener(v -> {
            dismissConfirmDialog();
            // The row is removed by SSID in the database first. Then only the first in-memory
            // entry with that SSID is removed, so the list matches the database without a reload.
            DBManager.getInstance().db().deviceDao().delete(device.getSSID());

            Iterator<Device> i = mDeviceList.iterator();
            while(i.hasNext()) {
                if(i.next().getSSID().equals(device.getSSID())){
                    i.remove();
                    break;
                }
            }
            mDeviceListAdapter.notifyDataSetChanged();

            // When the last device is gone, the empty placeholder replaces the list, mirroring
            // initDeviceList.
            if (mDeviceList == null || mDeviceList.isEmpty()) {
                mRlNoDevice.setVisibility(View.VISIBLE);
                mSrlDeviceList.setVisibility(View.GONE);
            }
        });


        confirmDialog.show();
    }

    private void dismissConfirmDialog() {
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
    }

    private String getConnectedWifiSSID() {
        // An empty string means Wi-Fi is off; callers treat it as "not connected".
        if (mWifiManager == null || !mWifiManager.isWifiEnabled()) return "";
        String ssid = mWifiManager.getConnectionInfo().getSSID();
        Log.e(TAG, "get wifi ssid: " + ssid);
        // Android wraps UTF-8 SSIDs in double quotes, so a reported "\"Cam\"" becomes Cam to match
        // the stored SSID.
        return ssid.replace("\"", "");
    }

    /**
     * 判断当前连接的WiFi是否可用
     */
    private boolean checkWifiAvailable() {
        // Only checks that Wi-Fi is on and connection info exists. Whether the network is a
        // supported camera is decided later by the device-ID step.
        return mWifiManager.isWifiEnabled() && mWifiManager.getConnectionInfo() != null;
    }


    /**
     * 从数据库读取当前已经保存的WiFi设备
     * 判断设备是否联网
     */
    private void initDeviceList() {
        List<Device> dbList = DBManager.getInstance().db().deviceDao().getDevices();
        // 保存的设备不存在
        if (dbList == null || dbList.isEmpty()) {
            mRlNoDevice.setVisibility(View.VISIBLE);
            mSrlDeviceList.setVisibility(View.GONE);
            return;
        }

        // 刷新设备
        mRlNoDevice.setVisibility(View.GONE);
        mSrlDeviceList.setVisibility(View.VISIBLE);

        List<String> scanList = new ArrayList<>();
        // getScanResults returns the last scan the system performed; no new scan is started here.
        for (ScanResult scanResult : mWifiManager.getScanResults()) {
            scanList.add(scanResult.SSID);
        }

        for (Device device : dbList) {
            // Only sets online to true. Devices missing from the scan keep the flag the database
            // returned, which saveDevice stores as false.
            if (scanList.contains(device.getSSID())) {
                Log.e(TAG, "scan result device: " + device.getSSID());
                device.setOnline(true);
            }
        }


        // The list is cleared and refilled in place rather than replaced, because the adapter was
        // built around this same list object.
        mDeviceList.clear();
        mDeviceList.addAll(dbList);
        mDeviceListAdapter.notifyDataSetChanged();
    }

    private boolean bindProcessToWifiNet() {
        // Any earlier binding is cleared first, so getAllNetworks is searched fresh and a failed
        // search leaves the process on the default network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mConnectivityManager.bindProcessToNetwork(null);
        } else {
            ConnectivityManager.setProcessDefaultNetwork(null);
        }

        // 绑定网络到wifi网络
        for (Network network : mConnectivityManager.getAllNetworks()) {
            System.out.print(network.describeContents());
            NetworkInfo info = mConnectivityManager.getNetworkInfo(network);
            if (info == null) continue;
            // The first Wi-Fi network found wins. Binding routes the process's sockets, including
            // the device commands, over the camera's Wi-Fi instead of another default network such
            // as mobile data.
            if (info.getType() != ConnectivityManager.TYPE_WIFI) continue;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mConnectivityManager.bindProcessToNetwork(network);
            } else {
                ConnectivityManager.setProcessDefaultNetwork(network);
            }
            Log.i(TAG, String.format("bind process to wifi net successful, os v.%d", Build.VERSION.SDK_INT));
            return true;
        }
        return false;
    }

    private void saveDevice() {
        String ssid = getConnectedWifiSSID();
        // Nothing is saved when Wi-Fi is off. Otherwise the SSID is inserted only if no row has it
        // yet, so repeated successful connections do not create duplicates.
        if (TextUtils.isEmpty(ssid)) return;
        // check if saved device
        List<Device> dbList = DBManager.getInstance().db().deviceDao().getDeviceBySSID(ssid);
        if (dbList == null || dbList.isEmpty()) {
            Device newDevice = new Device();
            newDevice.setSSID(ssid);
            newDevice.setOnline(false);
            DBManager.getInstance().db().deviceDao().insert(newDevice);
        }
    }

    private void checkConnection(Class<?> cls) {
        // Both failures return silently before the progress dialog is shown, so no toast appears
        // in these cases.
        if (!checkWifiAvailable()) {
            Log.w(TAG, "device wifi unavailable");
            return;
        }

        if (!bindProcessToWifiNet()) {
            Log.w(TAG, "bind process to wifi net failed");
            return;
        }

        String time = sdf.format(new Date());
        Log.e(TAG, "prepare to sync time: " + time);
        // The date and time are taken once, before the chain starts, so steps 3 and 4 send values
        // from the same moment.
        final String date = time.split(" ")[0];
        final String timeOfDay = time.split(" ")[1];

        showProgressDialog();
        RxNet.getInstance().getService().cmdSend(URLConstant.GET_DEVICE_ID)
                .flatMap(body -> {
                    // step 1
                    String xmlStr = body.string();
                    Log.e(TAG, "check device cmd response: " + xmlStr);
                    // Each mapper returns null to stop the chain. RxJava 3 rejects a null from
                    // flatMap or map with a NullPointerException, so any failed step reaches
                    // onError and shows the failure toast.
                    if (TextUtils.isEmpty(xmlStr)) return null;
                    Status status = ParserUtil.parseStatus(xmlStr);
                    if (status != null && status.getStatus().equals("0")) {
                        // check device id
                        if (!Arrays.asList(DEVICE_IDS).contains(status.getString())) {
                            Log.e(TAG, "未知的设备ID");
                            return null;
                        }
                        // remove the current logged-in user
                        Log.e(TAG, "check device cmd response: " + xmlStr);
                        // Runs only after the ID matched one of DEVICE_IDS; each following request
                        // is sent only when the previous reply had status "0".
                        return RxNet.getInstance().getService().cmdSend(URLConstant.REMOVE_USER);
                    }
                    return null;
                }).flatMap(body -> {
                    // step 2
                    String xmlStr = body.string();
                    Log.e(TAG, "remove user cmd response: " + xmlStr);
                    if (TextUtils.isEmpty(xmlStr)) return null;
                    Status status = ParserUtil.parseStatus(xmlStr);
                    if (status != null && status.getStatus().equals("0")) {
                        // set device date
                        return RxNet.getInstance().getService().cmdSendWithStr(URLConstant.SET_DATE, date);
                    }
                    return null;
                }).flatMap(body -> {
                    // step 3
                    String xmlStr = body.string();
                    Log.e(TAG, "set date cmd response: " + xmlStr);
                    if (TextUtils.isEmpty(xmlStr)) return null;
                    Status status = ParserUtil.parseStatus(xmlStr);
                    if (status != null && status.getStatus().equals("0")) {
                        // set device time
                        return RxNet.getInstance().getService().cmdSendWithStr(URLConstant.SET_TIME, timeOfDay);
                    }
                    return null;
                }).map(body -> {
                    // step 4
                    String xmlStr = body.string();
                    Log.e(TAG, "set time cmd response: " + xmlStr);
                    if (TextUtils.isEmpty(xmlStr)) return null;
                    Status status = ParserUtil.parseStatus(xmlStr);
                    if (status != null && status.getStatus().equals("0")) {
                        return true;
                    }
                    return null;
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnDispose(() -> cancelProgressDialog())
                .subscribe(getCheckDeviceObserver(cls));
    }


    private DisposableObserver<Boolean> getCheckDeviceObserver(Class<?> cls) {
        DisposableObserver<Boolean> observer = new DisposableObserver<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                // Because failures end in onError, onNext only ever receives true here. The
                // current SSID is saved before the target screen opens.
                if (aBoolean) {
                    saveDevice();
                    startActivity(new Intent(getActivity(), cls));
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "check device catch an exception: " + e);
                cancelProgressDialog();
                ToastUtils.show("连接失败");
            }

            @Override
            public void onComplete() {
                cancelProgressDialog();
            }
        };
        // The observer is registered with the base class through addToBag before being subscribed.
        addToBag(observer);
        return observer;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode != PERMISSION_REQUEST_CODE) return;

        // permissions and grantResults are parallel arrays, so the same index gives each
        // permission's result.
        for (int index = 0; index < permissions.length; index++) {
            int grantResult = grantResults[index];
            if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[index])) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    // 已经获取到权限
                    initDeviceList();
                    // Storage was not asked for, so it is held and its branch below never runs.
                    if (!Arrays.asList(permissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        checkConnection(PreviewActivity.class);
                    }
                } else {
                    // 未获取到权限
                    Log.e(TAG, "未获取到定位权限");
                }
            } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[index])) {
                // When storage is granted, the folder is created and the connection attempt
                // starts. That attempt runs even if location was denied, as long as the storage
                // grant was part of the same request.
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    // 已经获取到权限
                    FileUtil.createLocalFileDir();
                    checkConnection(PreviewActivity.class);
                } else {
                    // 未获取到权限
                    Log.e(TAG, "未获取到文件读写权限");
                    ToastUtils.show("未获取到文件读写权限,可能导致部分功能无法使用");
                }
            }
        }
    }
}
