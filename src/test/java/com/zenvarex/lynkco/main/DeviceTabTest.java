/*
 * Drives the device tab of HomeActivity against the Dashcam server that TestDevice starts before
 * each test and stops after it. phone() sets the Wi-Fi scan and joined network through shadows,
 * save() writes cameras straight into DeviceDao, and open() builds the activity and runs its
 * queued main-looper work. The tests read whether a saved camera is online from the last scan, the
 * command numbers the app sends, the failure toast and the delete dialog; the tall screen
 * qualifier lets every row used here be laid out, since row() looks rows up by adapter position.
 */
package com.zenvarex.lynkco.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenvarex.lynkco.R;
import com.zenvarex.lynkco.TestDevice;
import com.zenvarex.lynkco.db.DBManager;
import com.zenvarex.lynkco.entity.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import dashcam.Dashcam;

/** The device tab of HomeActivity, with Robolectric's shadows as the phone's Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class DeviceTabTest {
    private Dashcam dashcam;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The port comes from the dashcam.url system property; tearDown stops the server so the
        // next test can start one on the same port.
        dashcam = TestDevice.start();
        app = RuntimeEnvironment.getApplication();
        // Granted up front, as on a phone where the user already allowed them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        dashcam.stop();
    }

    /** Wi-Fi on, these SSIDs in the last scan, joined to one (a Wi-Fi network) or to none (null). */
    private void phone(String joined, String... scanned) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        List<ScanResult> scan = new ArrayList<>();
        // Each scanned SSID gets an empty BSSID and capabilities, a -50 dBm level and 2412 MHz.
        for (String ssid : scanned) scan.add(ShadowScanResult.newInstance(ssid, "", "", -50, 2412));
        shadowOf(wifi).setScanResults(scan);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Cleared first so a network joined by an earlier call does not linger; with joined null
        // no network is left.
        shadowOf(cm).clearAllNetworks();
        if (joined != null) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(joined);
            shadowOf(wifi).setConnectionInfo(info);
            // A connected, available Wi-Fi network, so the joined SSID is seen on an active Wi-Fi
            // connection.
            shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        }
    }

    private static void save(String... ssids) {
        for (String ssid : ssids) {
            Device device = new Device();
            device.setSSID(ssid);
            // Rows go straight into the DAO; the tests make the tab see them by a pause and resume
            // or a refresh.
            DBManager.getInstance().db().deviceDao().insert(device);
        }
    }

    private ActivityController<HomeActivity> open() {
        // setup() takes the activity through create, start, resume and visible; the idle then runs
        // the work it posted to the main looper.
        ActivityController<HomeActivity> controller =
                Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static View row(HomeActivity home, int position, int id) {
        // Idled first so pending adapter updates are bound; a row not laid out has no view holder
        // and the lookup throws.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = home.findViewById(R.id.rv_device_list);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void savedCamerasListOnlineByLastScanWithEmptyViewAndPullToRefresh() throws Exception {
        // No joined network, so nothing is sent to the camera; the scan holds CamA and an unsaved
        // SSID.
        phone(null, "CamA", "Other");
        ActivityController<HomeActivity> controller = open();
        HomeActivity home = controller.get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.rl_no_devices).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.srl_device_list).getVisibility());

        save("CamA", "CamB");
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = home.findViewById(R.id.rv_device_list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.GONE, home.findViewById(R.id.rl_no_devices).getVisibility());
        // Rows follow save order: CamA at 0 is in the scan, so its offline icon is gone; CamB at 1
        // is not, so the icon shows.
        assertEquals(View.GONE, row(home, 0, R.id.iv_device_list_offline).getVisibility());
        assertEquals(View.VISIBLE, row(home, 1, R.id.iv_device_list_offline).getVisibility());

        save("CamC");
        phone(null, "CamA", "CamC");
        // Pull to refresh: a drag runs the fragment's listener only when the spinner's animation
        // ends, which Robolectric does not draw, so the listener is called as the drag would.
        SwipeRefreshLayout refresh = home.findViewById(R.id.srl_device_list);
        // Reads SwipeRefreshLayout's private mListener field by name, so this test depends on that
        // field in the library.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Spinner turned on first, so the check below shows the listener itself turned it off,
        // with no idle between.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        assertFalse(refresh.isRefreshing());
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(View.GONE, row(home, 2, R.id.iv_device_list_offline).getVisibility());
        // With no joined network, neither opening nor refreshing reached the camera.
        assertTrue(dashcam.requests.isEmpty());
    }

    /** The command numbers the stand-in dashcam was sent, in order. */
    private List<String> commands() {
        List<String> cmds = new ArrayList<>();
        // Each request becomes the digits after cmd=, e.g. "...?cmd=3005&par=1" becomes "3005"; a
        // request without cmd= stays whole.
        for (String request : dashcam.requests) cmds.add(request.replaceAll(".*cmd=(\\d+).*", "$1"));
        return cmds;
    }

    private static String opened(HomeActivity home) {
        // Peek does not consume the intent, so waitFor can poll it for up to 10 s; getNext then
        // removes it, so the next call waits for a new start.
        TestDevice.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void connectSendsTheChainOpensTheScreenAndSavesTheCameraOnce() {
        save("CamB");
        // Joined to CamA, which is also in the scan, so opening the tab connects at once.
        phone("CamA", "CamA");
        ActivityController<HomeActivity> controller = open();
        HomeActivity home = controller.get();
        // The auto-connect on open.
        assertEquals(PreviewActivity.class.getName(), opened(home));
        assertEquals(List.of("8116", "3023", "3005", "3006"), commands());

        home.findViewById(R.id.iv_connect_device).performClick();
        assertEquals(PreviewActivity.class.getName(), opened(home));
        assertEquals(1, DBManager.getInstance().db().deviceDao().getDeviceBySSID("CamA").size());

        // Back on the tab: CamB (saved first, not scanned) is offline, CamA online.
        controller.pause().resume();
        // Cleared so the offline row's clicks are checked against an empty list.
        dashcam.requests.clear();
        int[] buttons = {R.id.iv_device_list_play, R.id.iv_device_list_setting, R.id.iv_device_list_download};
        for (int button : buttons) row(home, 0, button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Play, setting and download on the offline row start no screen and send nothing.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(dashcam.requests.isEmpty());

        // screens[i] is what buttons[i] opens on the online row; each click sends the full chain
        // again.
        Class<?>[] screens = {PreviewActivity.class, MenuActivity.class, OnlineAlbumActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            dashcam.requests.clear();
            row(home, 1, buttons[i]).performClick();
            assertEquals(screens[i].getName(), opened(home));
            assertEquals(List.of("8116", "3023", "3005", "3006"), commands());
        }
        // CamB and CamA: the five connects to CamA added one row.
        assertEquals(2, DBManager.getInstance().db().deviceDao().getDevices().size());
    }

    @Test
    public void connectFailsWithToastOnUnknownIdFailedStepOrNoAnswer() {
        phone("CamA", "CamA");
        dashcam.setDeviceId("ZXKJ999");
        HomeActivity home = open().get();
        // Opening connects at once, since CamA is joined and scanned; with this id the chain stops
        // after the first command.
        TestDevice.waitFor(() -> "连接失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of("8116"), commands());

        dashcam.setDeviceId("ZXKJ611");
        // The accepted id again, but the server is set to fail the next 3005 with -1, so the chain
        // stops there.
        dashcam.failNext(3005, -1);
        // Reset because the expected toast has the same text as the last one, so waitFor would
        // pass at once.
        ShadowToast.reset();
        dashcam.requests.clear();
        home.findViewById(R.id.iv_connect_device).performClick();
        TestDevice.waitFor(() -> "连接失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of("8116", "3023", "3005"), commands());

        // With the server stopped the app gets no answer and ends in the same toast.
        dashcam.stop();
        ShadowToast.reset();
        home.findViewById(R.id.iv_connect_device).performClick();
        TestDevice.waitFor(() -> "连接失败".equals(ShadowToast.getTextOfLatestToast()));

        // None of the three failures opened a screen or saved CamA.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(DBManager.getInstance().db().deviceDao().getDevices().isEmpty());
    }

    @Test
    public void deleteAsksThenRemovesTheCameraAndShowsTheEmptyViewAfterTheLast() {
        save("CamA", "CamB");
        // No scan and no joined network: both saved cameras are offline and nothing connects on
        // open.
        phone(null);
        HomeActivity home = open().get();
        RecyclerView list = home.findViewById(R.id.rv_device_list);

        row(home, 0, R.id.iv_device_list_delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message carries the row's SSID after a newline.
        assertEquals("确定删除摄像机:\nCamA?", ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        dialog.findViewById(R.id.tv_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(2, DBManager.getInstance().db().deviceDao().getDevices().size());

        row(home, 0, R.id.iv_device_list_delete).performClick();
        // The dialog from the first click is used again; the check at the third delete shows the
        // tab reshows that same Dialog object.
        dialog.findViewById(R.id.tv_confirm).performClick();
        assertTrue(DBManager.getInstance().db().deviceDao().getDeviceBySSID("CamA").isEmpty());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("CamB", ((TextView) row(home, 0, R.id.iv_device_list_name)).getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.rl_no_devices).getVisibility());

        row(home, 0, R.id.iv_device_list_delete).performClick();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tv_confirm).performClick();
        assertTrue(DBManager.getInstance().db().deviceDao().getDevices().isEmpty());
        assertEquals(View.VISIBLE, home.findViewById(R.id.rl_no_devices).getVisibility());
        // After the last delete the empty view replaces the list's refresh layout.
        assertEquals(View.GONE, home.findViewById(R.id.srl_device_list).getVisibility());
    }
}
