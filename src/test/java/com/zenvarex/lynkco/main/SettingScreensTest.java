/*
 * Checks the screens the camera menu opens: the Wi-Fi name and password screens and the
 * loop-recording and G-sensor choice screens. Each test starts a dashcam on its own Wi-Fi through
 * MenuActivityTest, opens the menu, waits until the card size is shown, taps a row and builds the
 * screen from the Intent the menu started. The request log is cleared at that point, so assertions
 * only see what the sub-screen itself sent. Bad entries are checked against toasts and an empty
 * request log, good ones against the dashcam's stored values and its exact requests.
 */
package com.zenvarex.lynkco.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.zenvarex.lynkco.R;
import com.zenvarex.lynkco.TestDevice;
import com.zenvarex.lynkco.util.URLConstant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import dashcam.Dashcam;

/** The sub-screens, opened from the menu screen's rows as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {
    private Dashcam dashcam;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh camera reached over its Wi-Fi, and it is stopped again in
        // tearDown.
        dashcam = MenuActivityTest.startOnItsWifi();
    }

    @After
    public void tearDown() {
        dashcam.stop();
    }

    /** Opens the menu, waits for its state, taps the row and opens the screen it starts. */
    private <T extends Activity> T openFromMenu(int row, Class<T> screen) {
        MenuActivity menu = MenuActivityTest.openMenu();
        // The menu's state has loaded once the card's total size is no longer empty; tapping a row
        // earlier could find the menu unready.
        TestDevice.waitFor(() -> !MenuActivityTest.text(menu, R.id.tv_tf_total_size).isEmpty());
        menu.findViewById(row).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Cleared after the menu has loaded, so whatever the menu sent is not counted against the
        // sub-screen.
        dashcam.requests.clear();
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private long sent(int cmd) {
        // Matches by prefix, so requests for this command are counted whatever parameters follow.
        return dashcam.requests.stream().filter(q -> q.startsWith("custom=1&cmd=" + cmd)).count();
    }

    @Test
    public void wifiNameIsSetThenWifiReconnectsAndTheScreenCloses() {
        WifiSSIDSettingActivity screen = openFromMenu(R.id.rl_wifi_ssid, WifiSSIDSettingActivity.class);
        EditText name = screen.findViewById(R.id.edt_new_wifissid);
        View ok = screen.findViewById(R.id.btn_wifissid_confirm);
        assertEquals("DASHCAM", name.getText().toString());

        // A name of only a space is refused like an empty one.
        name.setText(" ");
        ok.performClick();
        assertEquals("请输入摄像机名称!", ShadowToast.getTextOfLatestToast());
        // 34 characters, two past the 32 the toast gives as the limit.
        name.setText("N123456789012345678901234567890123");
        ok.performClick();
        assertEquals("WiFi名称最多32位", ShadowToast.getTextOfLatestToast());
        // None of the refused entries may reach the camera.
        assertTrue(dashcam.requests.isEmpty());

        name.setText("MYCAM");
        ok.performClick();
        TestDevice.waitFor(screen::isFinishing);
        assertEquals("MYCAM", dashcam.wifiName);
        // The new name is sent and then a second request follows, after which the screen closes.
        assertEquals(List.of("custom=1&cmd=3003&str=MYCAM", "custom=1&cmd=3018"), dashcam.requests);
        assertEquals("修改成功!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wifiPasswordIsSetThenWifiReconnectsAndBadEntriesAreRefused() {
        WifiPwdSettingActivity screen = openFromMenu(R.id.rl_wifi_pwd, WifiPwdSettingActivity.class);
        EditText pwd = screen.findViewById(R.id.edt_new_pwd);
        EditText again = screen.findViewById(R.id.edt_confirm_pwd);
        View ok = screen.findViewById(R.id.btn_wifipwd_confirm);

        // The confirm field is still empty here, and that is refused first.
        pwd.setText("abcdefgh");
        ok.performClick();
        assertEquals("新密码不能为空", ShadowToast.getTextOfLatestToast());
        again.setText("abcdefgx");
        ok.performClick();
        assertEquals("两次输入的密码不一致！", ShadowToast.getTextOfLatestToast());
        // Seven characters, one short of the 8 to 16 the toast asks for.
        pwd.setText("abc1234");
        again.setText("abc1234");
        ok.performClick();
        assertEquals("密码最少8位,最多16位", ShadowToast.getTextOfLatestToast());
        assertTrue(dashcam.requests.isEmpty());

        pwd.setText("abcd1234");
        again.setText("abcd1234");
        ok.performClick();
        TestDevice.waitFor(screen::isFinishing);
        assertEquals("abcd1234", dashcam.wifiPassword);
        assertEquals(List.of("custom=1&cmd=3004&str=abcd1234", "custom=1&cmd=3018"), dashcam.requests);
        assertEquals("修改成功!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loopRecordingScreenChecksTheDeviceValueAndSendsEachNewChoiceOnce() {
        // The camera's loop value is set to 2 before the screen opens, and the screen shows it as
        // the 3-minute radio.
        MenuActivityTest.send(URLConstant.SET_LOOP_REC, "2");
        LoopRecSettingActivity screen = openFromMenu(R.id.rl_loop_rec, LoopRecSettingActivity.class);
        RadioGroup group = screen.findViewById(R.id.rgp_looprec);
        assertEquals(R.id.rbtn_looprec_3min, group.getCheckedRadioButtonId());
        // Showing the camera's value on open must not send it back.
        assertEquals(0, sent(2003));

        screen.findViewById(R.id.rbtn_looprec_5min).performClick();
        TestDevice.waitFor(() -> dashcam.setting(2003) == 3);
        // Tapping the radio that is already chosen sends nothing, so the count stays at one.
        screen.findViewById(R.id.rbtn_looprec_5min).performClick();
        assertEquals(1, sent(2003));

        // A choice the camera never gets puts the radio back on its length.
        dashcam.stop();
        // The camera is stopped, so this request fails and the screen has to undo the choice.
        screen.findViewById(R.id.rbtn_looprec_1min).performClick();
        TestDevice.waitFor(() -> group.getCheckedRadioButtonId() == R.id.rbtn_looprec_5min);
        assertEquals("修改失败!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gSensorScreenChecksTheDeviceValueAndSendsANewChoiceOnce() {
        GSensorSettingActivity screen = openFromMenu(R.id.rl_gsensor, GSensorSettingActivity.class);
        RadioGroup group = screen.findViewById(R.id.rgp_gsensor);
        // The screen opens on the camera's current value, shown as the medium radio.
        assertEquals(R.id.rbtn_gsensor_med, group.getCheckedRadioButtonId());

        screen.findViewById(R.id.rbtn_gsensor_off).performClick();
        // Choosing off stores 0 on the camera, sent in a single request.
        TestDevice.waitFor(() -> dashcam.setting(2011) == 0);
        assertEquals(1, sent(2011));
    }
}
