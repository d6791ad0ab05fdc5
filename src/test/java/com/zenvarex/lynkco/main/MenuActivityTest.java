/*
 * Drives MenuActivity under Robolectric against a Dashcam started by TestDevice, with the emulated
 * Wi-Fi connection reporting the SSID "DASHCAM". Each test seeds the device, either with send,
 * which goes through the app's own RxNet service, or with Dashcam helpers. It then opens the menu
 * and polls with TestDevice.waitFor until the asynchronous replies reach the views. Finally it
 * checks both the screen and the requests the device logged.
 */
package com.zenvarex.lynkco.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.Switch;
import android.widget.TextView;

import com.zenvarex.lynkco.R;
import com.zenvarex.lynkco.TestDevice;
import com.zenvarex.lynkco.util.RxNet;
import com.zenvarex.lynkco.util.URLConstant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.List;
import java.util.stream.Collectors;

import dashcam.Dashcam;

/** The device settings screen against the stand-in dashcam. */
@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    /**
     * Created in setUp and stopped in tearDown for each test; its requests list is what commands()
     * reads back as the queries the app sent.
     */
    private Dashcam dashcam;

    @Before
    public void setUp() throws Exception {
        dashcam = startOnItsWifi();
    }

    /** Starts the stand-in dashcam, the phone joined to its network. */
    static Dashcam startOnItsWifi() throws Exception {
        // The Wi-Fi info is set before the device starts; the SSID given here is the value the
        // first test expects to see in tv_wifi_ssid.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("DASHCAM");
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        return TestDevice.start();
    }

    @After
    public void tearDown() {
        dashcam.stop();
    }

    /** Sets a value on the device the way the app sends it (the stand-in has no setter). */
    static void send(String url, String par) {
        // blockingFirst waits on the calling thread for the device's reply, and close releases
        // that response, so the value is already stored when the menu is opened and reads it.
        RxNet.getInstance().getService().cmdSendWithParam(url, par).blockingFirst().close();
    }

    /**
     * setup() runs create, start and resume, so the menu's reads are already under way when the
     * activity is returned; their results arrive later and must be waited for.
     */
    static MenuActivity openMenu() {
        return Robolectric.buildActivity(MenuActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class)).setup().get();
    }

    static String text(MenuActivity menu, int id) {
        return ((TextView) menu.findViewById(id)).getText().toString();
    }

    /** The commands sent, as "cmd[=par]", in order. */
    private List<String> commands() {
        // Example: "custom=1&cmd=2015&par=0" becomes "2015&par=0" after the regex and "2015=0"
        // after removing "&par"; "custom=1&cmd=3011" becomes "3011". Anything after the parameter
        // is dropped by the trailing .*.
        return dashcam.requests.stream().map(q -> q.replaceAll("custom=1&cmd=(\\d+)(&par=(\\w+))?.*", "$1$2")
                .replace("&par", "")).collect(Collectors.toList());
    }

    @Test
    public void menuShowsTheDeviceSettingsVersionSpaceAndSsid() {
        send(URLConstant.SET_LOOP_REC, "3");
        send(URLConstant.SET_GSENSOR, "1");
        dashcam.addFile(Dashcam.Kind.VIDEO, "a.MOV", 512L * 1024 * 1024, "2024/01/02 03:04:05");
        MenuActivity menu = openMenu();

        // Waiting on both fields covers the settings reply and the card size reply before anything
        // is asserted.
        TestDevice.waitFor(() -> !text(menu, R.id.tv_tf_total_size).isEmpty() && !text(menu, R.id.tv_loop_rec).isEmpty());
        // The loop setting sent as 3 shows as 5 minutes, and the G-sensor setting sent as 1 shows
        // as low.
        assertEquals("5分钟", text(menu, R.id.tv_loop_rec));
        assertEquals("低", text(menu, R.id.tv_gsensor));
        assertEquals(dashcam.firmware, text(menu, R.id.tv_version));
        // 7680.00M is the 8192.00M card total less the 512 MiB file.
        assertEquals("7680.00M", text(menu, R.id.tv_tf_available_size));
        assertEquals("8192.00M", text(menu, R.id.tv_tf_total_size));
        assertEquals("DASHCAM", text(menu, R.id.tv_wifi_ssid));
    }

    @Test
    public void failedMenuReadToasts() {
        // Failing only the next 3031 command is enough for the menu read to toast its network
        // error text.
        dashcam.failNext(3031, Dashcam.FAILED);
        openMenu();
        TestDevice.waitFor(() -> "网络异常,获取菜单失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void watermarkSwitchSendsStreamOffWatermarkStreamOnAndGoesBackOnFailure() {
        MenuActivity menu = openMenu();
        Switch sw = menu.findViewById(R.id.sw_watermark);
        TestDevice.waitFor(() -> !text(menu, R.id.tv_tf_total_size).isEmpty());
        assertTrue(sw.isChecked());
        // Cleared after the initial reads, so commands() holds only what the switch sends.
        dashcam.requests.clear();

        // Turning the switch off sends 2015 with 0, then 2008 with 0, then 2015 with 1, and the
        // device then holds 0 for 2008.
        sw.performClick();
        TestDevice.waitFor(() -> dashcam.requests.size() == 3);
        assertEquals(List.of("2015=0", "2008=0", "2015=1"), commands());
        assertEquals(0, dashcam.setting(2008));

        // With the device stopped, the click turns the switch on at once; the failed send then
        // flips it off again, which waitFor observes.
        dashcam.stop();
        sw.performClick();
        assertTrue(sw.isChecked());
        TestDevice.waitFor(() -> !sw.isChecked());
    }

    @Test
    public void formatAfterConfirmEmptiesTheCardAndReadsFreeSpaceAgain() {
        dashcam.addFile(Dashcam.Kind.VIDEO, "a.MOV", 1024L * 1024 * 1024, "2024/01/02 03:04:05");
        MenuActivity menu = openMenu();
        // Free space starts at 8192 − 1024 = 7168 MiB because of the 1 GiB file.
        TestDevice.waitFor(() -> "7168.00M".equals(text(menu, R.id.tv_tf_available_size)));

        // The card keeps its file until tv_confirm is clicked; only then is 3010=1 sent, and free
        // space is read again back to the full 8192 MiB.
        menu.findViewById(R.id.btn_format_tf).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(1, dashcam.files.size());
        dialog.findViewById(R.id.tv_confirm).performClick();
        TestDevice.waitFor(() -> "8192.00M".equals(text(menu, R.id.tv_tf_available_size)));
        assertTrue(dashcam.files.isEmpty());
        assertTrue(commands().contains("3010=1"));
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetAfterConfirmRestoresTheDeviceAndReadsTheMenuAgain() {
        send(URLConstant.SET_LOOP_REC, "3");
        MenuActivity menu = openMenu();
        TestDevice.waitFor(() -> "5分钟".equals(text(menu, R.id.tv_loop_rec)) && !text(menu, R.id.tv_tf_total_size).isEmpty());
        // Cleared after the menu has loaded, so only the commands caused by the reset remain.
        dashcam.requests.clear();

        // After confirmation, reset sends 3011 between 2015=0 and 2015=1, then reads the menu
        // again with 3031 and 3014, which brings the loop setting back to 1 minute.
        menu.findViewById(R.id.btn_reset).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        TestDevice.waitFor(() -> "1分钟".equals(text(menu, R.id.tv_loop_rec)));
        assertEquals(List.of("2015=0", "3011", "2015=1", "3031", "3014"), commands());
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
    }
}
