/*
 * Drives the live-preview screen against a running test dashcam and checks both the requests it
 * sends and what it shows. Each test calls open(), which builds the activity with the service
 * binding ready, counts plays of the live view and waits until the camera's state has loaded and
 * the notification socket is connected. Tests then press views in the screen, or make the camera
 * change by itself through device(), and read the result from the shown icons, clock and toasts
 * and from the dashcam's request log and settings. The activity controller is shared with
 * tearDown, which closes whatever screen a test leaves open.
 */
package com.zenvarex.lynkco.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenvarex.lynkco.R;
import com.zenvarex.lynkco.TestDevice;
import com.zenvarex.lynkco.service.DeviceNotificationService;
import com.zenvarex.player.XLiveVideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.List;

import dashcam.Dashcam;

/** The live preview as the device tab opens it, against the stand-in dashcam. */
@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {
    /**
     * Started fresh for each test in setUp and stopped in tearDown; its requests list logs every
     * query it receives, in order.
     */
    private Dashcam dashcam;
    private ActivityController<PreviewActivity> controller;
    private PreviewActivity activity;
    /**
     * How often the live view reported a play; the listener is attached in open(), so each test
     * starts from zero.
     */
    private int plays;

    @Before
    public void setUp() throws Exception {
        // The dashcam must be running before the binding below, because the screen talks to it as
        // soon as it is created.
        dashcam = TestDevice.start();
        // What the system does on bindService: create the service and hand its binder back.
        Application app = RuntimeEnvironment.getApplication();
        // The service is created here and its binder is handed back for every bindService naming
        // its component, so the screen gets a working binder without the system starting the
        // service.
        DeviceNotificationService service = Robolectric.buildService(DeviceNotificationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DeviceNotificationService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        // Null when no screen was opened or a test has already closed it, which avoids destroying
        // a controller twice.
        if (controller != null) controller.pause().stop().destroy();
        dashcam.stop();
    }

    /** Opens the screen as DeviceFragment does and waits until the camera's state is shown. */
    private void open() {
        Application app = RuntimeEnvironment.getApplication();
        // Counts taken before the screen exists, so the waits below only react to requests and
        // socket clients this opening adds.
        int clients = dashcam.notificationClients(), requests = dashcam.requests.size();
        controller = Robolectric.buildActivity(PreviewActivity.class, new Intent(app, PreviewActivity.class)).create();
        activity = controller.get();
        // Attached between create and start so the play that the visible screen starts is counted
        // too.
        this.<XLiveVideoView>view(R.id.liveView).setOnPlayListener(() -> plays++);
        controller.start().postCreate(null).resume().visible();
        // The wait ends once a "custom=1&cmd=3014" request appears after the counted ones and the
        // progress dialog is closed again, which marks the camera's reply as handled.
        TestDevice.waitFor(() -> dashcam.requests.stream().skip(requests).anyMatch("custom=1&cmd=3014"::equals)
                && !ShadowDialog.getLatestDialog().isShowing());
        // The notification socket is up before any test makes the camera push an event.
        TestDevice.waitFor(() -> dashcam.notificationClients() > clients);
    }

    /** A command sent to the camera from elsewhere (its own buttons). */
    private void device(String query) throws Exception {
        // Goes straight to the dashcam's URL and bypasses the app; the body is read to the end so
        // the request has been served before the test carries on.
        try (InputStream in = new URL(System.getProperty("dashcam.url") + "?custom=1&" + query).openStream()) {
            in.readAllBytes();
        }
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** Clicks a view whose request shows the progress dialog and waits for its reply. */
    private void clickAndWait(int id) {
        view(id).performClick();
        TestDevice.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Runs what the reply posted to the main thread, so views and toasts are updated before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int res(Drawable d) {
        // Robolectric remembers the resource a drawable was made from, which lets icons be
        // compared by resource id.
        return shadowOf(d).getCreatedFromResId();
    }

    private int topIcon(int id) {
        // Index 1 of the compound drawables (left, top, right, bottom) is the icon drawn above the
        // text.
        return res(this.<TextView>view(id).getCompoundDrawables()[1]);
    }

    private int recIcon() {
        return res(this.<ImageView>view(R.id.iv_preview_vrec).getDrawable());
    }

    private String clock() {
        return this.<TextView>view(R.id.tv_preview_rec_time).getText().toString();
    }

    private static void tick(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static int seconds(String clock) {
        // Expects "HH:MM:SS"; for example "01:02:05" gives 3600 + 120 + 5 = 3725, and other shapes
        // throw.
        String[] hms = clock.split(":");
        return Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60 + Integer.parseInt(hms[2]);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private boolean recording() {
        // Recording is read from the pressed record icon, the only place the screen shows it
        // besides the clock.
        return recIcon() == R.mipmap.ic_preview_vrec_p;
    }

    @Test
    public void openingSetsVideoModeStartsLiveViewAndShowsTheCameraState() throws Exception {
        // These three calls set the camera's state before the screen opens, so it must read that
        // state instead of keeping its defaults.
        device("cmd=2002&par=1");
        device("cmd=2003&par=0");
        device("cmd=8124");
        // 3,725,000 ms is 3725 s, so the clock should show at least 01:02:05 once the screen has
        // caught up.
        dashcam.recordingSince = System.currentTimeMillis() - 3_725_000;
        open();
        TestDevice.waitFor(() -> seconds(clock()) >= 3725);

        // The three device calls above take indices 0 to 2, so index 3 is the screen's first own
        // request.
        assertEquals("custom=1&cmd=3001&par=1", dashcam.requests.get(3));
        assertEquals(DeviceNotificationService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals(1, plays);
        assertEquals(R.mipmap.ic_preview_arec_p, topIcon(R.id.tv_preview_arec));
        assertEquals(R.mipmap.ic_preview_rec_lock_p, topIcon(R.id.tv_preview_rec_lock));
        assertTrue(recording());
        assertTrue(this.<RadioButton>view(R.id.rbtn_resolution_720).isChecked());
        // The clock must continue from the camera's start time, within a minute of 3725, and not
        // from zero.
        int resumed = seconds(clock());
        assertTrue(resumed < 3725 + 60);
        tick(1000);
        assertEquals(resumed + 1, seconds(clock()));
    }

    @Test
    public void liveViewStartsOnceOnOpenAndEachReloadRestartsItOnce() {
        open();
        XLiveVideoView live = view(R.id.liveView);
        assertEquals(1, plays);
        assertTrue(live.isPlaying());
        // Completion and error each restart the player once, so plays goes from 1 to 2 and then to
        // 3.
        live.onCompletion(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, plays);
        live.onError(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, plays);
        assertTrue(live.isPlaying());

        // The surface goes after the closed screen has released its player.
        SurfaceView surface = view(R.id.video_surface);
        controller.pause().stop().destroy();
        // Already destroyed above, so tearDown must not destroy it again.
        controller = null;
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(surface.getHolder());
        }
    }

    @Test
    public void recordButtonStartsAndStopsRecording() {
        open();
        // clickAndWait returns only after the progress dialog closes, so the camera has replied
        // before the checks run.
        clickAndWait(R.id.iv_preview_vrec);
        assertTrue(dashcam.requests.contains("custom=1&cmd=2001&par=1"));
        assertTrue(dashcam.isRecording());
        assertTrue(recording());
        assertEquals("操作成功", toast());
        // One second of main-looper time moves a fresh recording's clock from 00:00:00 to
        // 00:00:01.
        tick(1000);
        assertEquals("00:00:01", clock());

        // A second press stops the recording, and the clock goes back to zero instead of holding
        // its value.
        clickAndWait(R.id.iv_preview_vrec);
        assertFalse(dashcam.isRecording());
        TestDevice.waitFor(() -> !recording());
        assertEquals("00:00:00", clock());
    }

    @Test
    public void recordErrorStatusesShowTheirToastAndChangeNothing() {
        open();
        String[][] cases = {{"-37", "存储卡故障，请本机格式化！"}, {"-36", "存储卡错误"}, {"-26", "请插入SD卡"},
                {"-11", "卡已满"}, {"10", "请先停止录像"}};
        for (String[] c : cases) {
            // failNext makes the camera answer only the next record request with this status, so
            // each case meets one refusal.
            dashcam.failNext(2001, Integer.parseInt(c[0]));
            clickAndWait(R.id.iv_preview_vrec);
            assertEquals(c[1], toast());
            assertFalse(recording());
        }
        assertFalse(dashcam.isRecording());
    }

    @Test
    public void audioToggleSendsTheOppositeOfTheCameraState() {
        open();
        assertEquals(R.mipmap.ic_preview_arec_p, topIcon(R.id.tv_preview_arec));
        clickAndWait(R.id.tv_preview_arec);
        // The press sends the opposite of the camera's value: 1 becomes 0 and then goes back to 1.
        assertEquals(0, dashcam.setting(2007));
        assertEquals(R.mipmap.ic_preview_arec_n, topIcon(R.id.tv_preview_arec));
        clickAndWait(R.id.tv_preview_arec);
        assertEquals(1, dashcam.setting(2007));
        assertEquals(R.mipmap.ic_preview_arec_p, topIcon(R.id.tv_preview_arec));
    }

    @Test
    public void photoWhenIdleAndSnapshotWhileRecording() throws Exception {
        open();
        // Only the requests after this point are compared, so the ones open() sent are left out.
        int before = dashcam.requests.size();
        clickAndWait(R.id.iv_preview_snapshot);
        // A photo when idle stops and restarts the live view around the capture, and the restart
        // is the second play.
        assertEquals(List.of("custom=1&cmd=3001&par=0", "custom=1&cmd=1001", "custom=1&cmd=3001&par=1"),
                dashcam.requests.stream().skip(before).toList());
        assertEquals(1, dashcam.files.size());
        assertEquals(2, plays);

        // Started from the camera's side, so the screen learns of it only through the notification
        // socket.
        device("cmd=2001&par=1");
        TestDevice.waitFor(this::recording);
        clickAndWait(R.id.iv_preview_snapshot);
        // While recording a single different request takes the picture, with no live-view stop or
        // restart.
        assertEquals("custom=1&cmd=2017", dashcam.requests.get(dashcam.requests.size() - 1));
        assertEquals(2, dashcam.files.size());
        assertEquals("操作成功", toast());
    }

    @Test
    public void lockLocksTheRecordingOnceAndIsRefusedWhenLocked() {
        open();
        clickAndWait(R.id.tv_preview_rec_lock);
        assertTrue(dashcam.locked);
        assertTrue(recording());
        TestDevice.waitFor(() -> topIcon(R.id.tv_preview_rec_lock) == R.mipmap.ic_preview_rec_lock_p);
        // After this count, a refused tap must add no request at all.
        int before = dashcam.requests.size();
        // A plain click, as no dialog is expected: the refusal is decided in the screen from the
        // lock it already shows.
        view(R.id.tv_preview_rec_lock).performClick();
        assertEquals("录像已加锁", toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(before, dashcam.requests.size());
    }

    @Test
    public void resolutionRadioSendsItsPositionAndIsRefusedWhileRecording() throws Exception {
        open();
        assertTrue(this.<RadioButton>view(R.id.rbtn_resolution_1080).isChecked());
        // The resolution radios are shown by this tap before any of them can be chosen.
        view(R.id.tv_preview_resolution).performClick();
        assertEquals(View.VISIBLE, view(R.id.rgp_video_resolution).getVisibility());
        clickAndWait(R.id.rbtn_resolution_720);
        // The camera gets the radio's position, 1 for the 720 button, and the live view restarts,
        // so plays becomes 2.
        assertEquals(1, dashcam.setting(2002));
        assertEquals(2, plays);

        device("cmd=2001&par=1");
        TestDevice.waitFor(this::recording);
        int before = dashcam.requests.size();
        view(R.id.rbtn_resolution_wvga).performClick();
        assertEquals("请先停止录像", toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Runs any posted work so a request sent late would still be counted by the next check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, dashcam.requests.size());
        assertEquals(1, dashcam.setting(2002));
    }

    @Test
    public void cameraNotificationsDriveTheRecordAndLockViewsAndTheCardState() throws Exception {
        open();
        device("cmd=2001&par=1");
        TestDevice.waitFor(this::recording);
        // Pushed from the camera, this switches the lock icon to its pressed state without any tap
        // in the screen.
        device("cmd=8124");
        TestDevice.waitFor(() -> topIcon(R.id.tv_preview_rec_lock) == R.mipmap.ic_preview_rec_lock_p);
        tick(2000);
        assertEquals("00:00:02", clock());
        device("cmd=2001&par=0");
        // Stopping the recording from the camera resets the lock icon as well, and the clock then
        // stays at zero.
        TestDevice.waitFor(() -> !recording() && topIcon(R.id.tv_preview_rec_lock) == R.mipmap.ic_preview_rec_lock_n);
        tick(2000);
        assertEquals("00:00:00", clock());

        device("cmd=2001&par=1");
        TestDevice.waitFor(this::recording);
        // Taking the card out ends the recording the screen shows, and record taps are then
        // refused locally.
        dashcam.setCardInserted(false);
        TestDevice.waitFor(() -> "SD卡已被拔出".equals(toast()));
        assertFalse(recording());
        int before = dashcam.requests.size();
        // A plain click, since the refusal toast comes without any request to the camera.
        view(R.id.iv_preview_vrec).performClick();
        assertEquals("请插入SD卡", toast());
        assertEquals(before, dashcam.requests.size());

        dashcam.setCardInserted(true);
        TestDevice.waitFor(() -> "SD卡已插入".equals(toast()));
        clickAndWait(R.id.iv_preview_vrec);
        assertTrue(recording());
    }

    @Test
    public void clockWrapsAtTheLoopLengthAndTheTopPanelShowsOnATap() throws Exception {
        open();
        device("cmd=2001&par=1");
        TestDevice.waitFor(this::recording);
        // After 60 s the clock reads 00:01:00 and the next second wraps it to 00:00:00, so it
        // counts within the loop length.
        tick(60_000);
        assertEquals("00:01:00", clock());
        tick(1000);
        assertEquals("00:00:00", clock());
        tick(1000);
        assertEquals("00:00:01", clock());

        View panel = view(R.id.rl_preview_top_pannel), smallClock = view(R.id.tv_preview_rec_time1);
        // Tapping the panel hides it and shows the small clock in its place; tapping the live view
        // swaps them back.
        panel.performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, smallClock.getVisibility());
        view(R.id.liveView).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, smallClock.getVisibility());
        // The panel hides itself again between 9.9 s and 10.1 s after it was shown.
        tick(9_900);
        assertEquals(View.VISIBLE, panel.getVisibility());
        tick(200);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, smallClock.getVisibility());
    }

    @Test
    public void filesAndSettingsAreRefusedWhileRecording() throws Exception {
        open();
        device("cmd=2001&par=1");
        TestDevice.waitFor(this::recording);
        // Both the file and the setting buttons must show the refusal, open nothing and keep the
        // screen open.
        for (int id : new int[]{R.id.iv_preview_file, R.id.tv_preview_setting}) {
            view(id).performClick();
            assertEquals("请先停止录像", toast());
            assertEquals(null, shadowOf(activity).getNextStartedActivity());
            assertFalse(activity.isFinishing());
        }
        device("cmd=2001&par=0");
        TestDevice.waitFor(() -> !recording());
        // Once the recording has stopped, the file button opens the album and closes this screen.
        view(R.id.iv_preview_file).performClick();
        assertEquals(OnlineAlbumActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backSettingsAndWifiLostCloseTheScreen() {
        open();
        view(R.id.iv_preview_back).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // Each part opens a new screen, so the last one is closed here; the final screen is left
        // to tearDown.
        controller.pause().stop().destroy();

        open();
        view(R.id.tv_preview_setting).performClick();
        assertEquals(MenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        open();
        // Every registered network callback is told its network was lost, as the system would on a
        // Wi-Fi drop.
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(ShadowNetwork.newInstance(1));
        }
        assertEquals("WiFi连接已断开", toast());
        assertTrue(activity.isFinishing());
    }
}
