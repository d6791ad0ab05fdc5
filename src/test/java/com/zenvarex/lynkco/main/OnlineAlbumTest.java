/*
 * Exercises OnlineAlbumActivity against a Dashcam from TestDevice, with a real DownloadService
 * whose binder Robolectric hands to the album when it binds. Each test clears the local temp,
 * video, photo and emergency folders, seeds files on the card and opens the album. It then polls
 * with TestDevice.waitFor while list replies, thumbnails and downloads arrive on other threads.
 * The helpers reach the visible page's RecyclerView through the fragment tagged "f" plus the tab
 * index, force a layout so rows exist, and switch tabs; the tabs hold videos, photos and emergency
 * files in that order. Slow downloads are held open by a named pipe that is read on demand.
 */
package com.zenvarex.lynkco.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.zenvarex.lynkco.R;
import com.zenvarex.lynkco.TestDevice;
import com.zenvarex.lynkco.adapter.OnlineAlbumAdapter;
import com.zenvarex.lynkco.service.DownloadService;
import com.zenvarex.lynkco.util.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import dashcam.Dashcam;
import dashcam.Dashcam.Kind;

/** The camera's files in OnlineAlbumActivity, opened as PreviewActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class OnlineAlbumTest {
    /**
     * The times ascend, so with newest-first ordering a file at T3 lands in row 0 and a file at T1
     * in the last row.
     */
    private static final String T1 = "2024/01/01 10:00:00", T2 = "2024/01/02 10:00:00", T3 = "2024/01/03 10:00:00";
    private Dashcam dashcam;
    /**
     * Only created, not bound, by the test; binder() asks this same service object for its binder
     * in order to query download tasks.
     */
    private ServiceController<DownloadService> service;

    @Before
    public void setUp() throws Exception {
        dashcam = TestDevice.start();
        // The app makes its folders once storage is granted (DeviceFragment); start them empty.
        FileUtil.createLocalFileDir();
        // Emptied before every test so that download-state labels and folder-size checks start
        // from nothing; a file left behind would make a same-named card file show as downloaded.
        for (String dir : new String[]{FileUtil.TMP_DIR, FileUtil.VIDEO_DIR, FileUtil.PHOTO_DIR, FileUtil.EVIDEO_DIR}) {
            for (File f : new File(dir).listFiles()) f.delete();
        }
        // The album starts and binds DownloadService; Robolectric hands it this service's binder.
        service = Robolectric.buildService(DownloadService.class).create();
        // Any bindService call for DownloadService now connects to this service's binder, so the
        // album and binder() observe the same service object.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class), service.get().onBind(null));
    }

    @After
    public void tearDown() {
        service.destroy();
        dashcam.stop();
        // Resets Glide's singleton so that each test's album starts with a fresh image loader.
        Glide.tearDown();
    }

    private OnlineAlbumActivity open() {
        OnlineAlbumActivity album = Robolectric.buildActivity(OnlineAlbumActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OnlineAlbumActivity.class)).setup().get();
        // getNextStartedService consumes one entry from the queue of started services, so opening
        // two albums in one test still checks one start per album.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        return album;
    }

    private static RecyclerView list(OnlineAlbumActivity album) {
        // FragmentStateAdapter tags each page fragment "f" followed by its item id; this lookup
        // relies on that id being the page index.
        int page = ((ViewPager2) album.findViewById(R.id.vp_album)).getCurrentItem();
        return album.getSupportFragmentManager().findFragmentByTag("f" + page).requireView().findViewById(R.id.rv_album_list);
    }

    private static View row(OnlineAlbumActivity album, int pos) {
        RecyclerView rv = list(album);
        int exactly = View.MeasureSpec.EXACTLY;
        // Measuring and laying out at a fixed 480 by 2000 pixels makes the RecyclerView bind
        // holders for the rows that fit; a position with no bound holder would give null here.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, exactly), View.MeasureSpec.makeMeasureSpec(2000, exactly));
        rv.layout(0, 0, 480, 2000);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void page(OnlineAlbumActivity album, int index) {
        ((TabLayout) album.findViewById(R.id.tl_files)).getTabAt(index).select();
        // A one-element array lets the lambda keep the fragment it found, since captured locals
        // must be effectively final; the wait ends once the page's fragment exists and has its
        // view.
        Fragment[] f = new Fragment[1];
        TestDevice.waitFor(() -> (f[0] = album.getSupportFragmentManager().findFragmentByTag("f" + index)) != null && f[0].getView() != null);
    }

    @Test
    public void listSplitsIntoPagesNewestFirstWithStateAndThumbnails() throws Exception {
        dashcam.addFile(Kind.VIDEO, "A.MOV", 3 * 1024 * 1024, T1);
        dashcam.addFile(Kind.VIDEO, "B.MOV", 1024, T2);
        dashcam.addFile(Kind.PHOTO, "P.JPG", 2048, T1);
        dashcam.addFile(Kind.EMERGENCY, "E.MOV", 4096, T1);
        new File(FileUtil.VIDEO_DIR, "A.MOV").createNewFile();

        OnlineAlbumActivity album = open();
        // The video page holds only A.MOV and B.MOV, hence two rows; the first two requests are
        // the list read, cmd 3001 with par 2, and then cmd 3015.
        TestDevice.waitFor(() -> list(album).getAdapter().getItemCount() == 2);
        assertEquals(List.of("custom=1&cmd=3001&par=2", "custom=1&cmd=3015"), dashcam.requests.stream().limit(2).toList());

        View newest = row(album, 0);
        assertEquals("B.MOV", text(newest, R.id.tv_online_file_name));
        assertEquals(T2, text(newest, R.id.tv_online_file_time));
        // B.MOV has no local copy. A.MOV, at 3 × 1024 × 1024 bytes, shows as 3.00Mb and counts as
        // downloaded only because an empty file of that name exists in VIDEO_DIR.
        assertEquals("未下载", text(newest, R.id.tv_online_file_download_state));
        View older = row(album, 1);
        assertEquals("3.00Mb", text(older, R.id.tv_online_file_size));
        assertEquals("已下载", text(older, R.id.tv_online_file_download_state));
        // The thumbnail for B.MOV is fetched from its card path with cmd 4001 in the query.
        TestDevice.waitFor(() -> dashcam.requests.contains("/CARDV/MOVIE/B.MOV?custom=1&cmd=4001"));

        page(album, 1);
        assertEquals("P.JPG", text(row(album, 0), R.id.tv_online_file_name));
        page(album, 2);
        // The emergency page lists only E.MOV.
        assertEquals(1, list(album).getAdapter().getItemCount());
        assertEquals("E.MOV", text(row(album, 0), R.id.tv_online_file_name));
    }

    @Test
    public void recreatedAlbumGetsItsPagesBackAsOnlinePages() {
        ActivityController<OnlineAlbumActivity> controller = Robolectric.buildActivity(OnlineAlbumActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OnlineAlbumActivity.class)).setup();
        controller.recreate();
        page(controller.get(), 0);
        // After recreation the fragment manager restores the page fragment, and its list must
        // still use OnlineAlbumAdapter.
        assertTrue(list(controller.get()).getAdapter() instanceof OnlineAlbumAdapter);
    }

    @Test
    public void editIconSelectsAllLongPressSelectsOnePageChangeLeaves() {
        dashcam.addFile(Kind.VIDEO, "A.MOV", 1024, T1);
        dashcam.addFile(Kind.VIDEO, "B.MOV", 1024, T2);
        dashcam.addFile(Kind.VIDEO, "C.MOV", 1024, T3);
        OnlineAlbumActivity album = open();
        TestDevice.waitFor(() -> list(album).getAdapter().getItemCount() == 3);
        View bar = album.findViewById(R.id.rl_bottom_btns);
        TextView count = album.findViewById(R.id.tv_selected_file_num);

        // The edit icon enters selection with all three files checked; tapping a checked thumbnail
        // unchecks it (3 to 2), and a second tap on the icon leaves selection and hides the bottom
        // bar.
        album.findViewById(R.id.iv_edit).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("已选择3", count.getText().toString());
        assertEquals(View.VISIBLE, row(album, 2).findViewById(R.id.iv_online_file_check).getVisibility());
        row(album, 2).findViewById(R.id.rl_online_file_thumb).performClick();
        assertEquals("已选择2", count.getText().toString());
        album.findViewById(R.id.iv_edit).performClick();
        assertEquals(View.GONE, bar.getVisibility());

        // A long press enters selection with only that row checked: row 1 shows its check mark
        // while row 0 has none.
        row(album, 1).findViewById(R.id.rl_online_file_thumb).performLongClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("已选择1", count.getText().toString());
        assertEquals(View.GONE, row(album, 0).findViewById(R.id.iv_online_file_check).getVisibility());
        assertEquals(View.VISIBLE, row(album, 1).findViewById(R.id.iv_online_file_check).getVisibility());
        // In long-press mode the icon toggles select-all.
        album.findViewById(R.id.iv_edit).performClick();
        assertEquals("已选择3", count.getText().toString());
        // Clearing everything does not leave selection; the bar stays visible until the page
        // changes.
        album.findViewById(R.id.iv_edit).performClick();
        assertEquals("已选择0", count.getText().toString());
        assertEquals(View.VISIBLE, bar.getVisibility());

        page(album, 1);
        assertEquals(View.GONE, bar.getVisibility());
    }

    /** A FIFO in the temp folder under name: the download of name blocks until the test reads it. */
    private static File fifo(String name) throws Exception {
        File f = new File(FileUtil.TMP_DIR, name);
        // mkfifo must exist on the host and succeed; exit code 0 is checked so the test stops here
        // instead of running with no pipe in place.
        assertEquals(0, new ProcessBuilder("mkfifo", f.getPath()).start().waitFor());
        return f;
    }

    /**
     * Reads the FIFO on a daemon thread: once tick opens, 16 KiB (the blocked writer then moves on
     * by a chunk and blocks again on the full pipe), and the rest once rest opens.
     */
    private static Thread drain(File fifo, CountDownLatch tick, CountDownLatch rest, AtomicLong read) {
        Thread t = new Thread(() -> {
            // Opening the FIFO for reading blocks until the download opens it for writing.
            try (FileInputStream in = new FileInputStream(fifo)) {
                byte[] buf = new byte[8192];
                // The await results are ignored: after ten seconds the reader goes on even if the
                // latch was never released.
                tick.await(10, TimeUnit.SECONDS);
                // The count is checked before each read call, so no further read is made once at
                // least 16 KiB have arrived; with an 8 KiB buffer that is two full reads, or more
                // if reads come back short.
                for (int n; read.get() < 16384 && (n = in.read(buf)) != -1; ) read.addAndGet(n);
                rest.await(10, TimeUnit.SECONDS);
                // Reads until end of file, which comes when the download closes its end of the
                // pipe.
                for (int n; (n = in.read(buf)) != -1; ) read.addAndGet(n);
            } catch (Exception e) {
                // An exception thrown here ends only the reader thread; the test notices it
                // through the byte count or the download states.
                throw new RuntimeException(e);
            }
        });
        // As a daemon, the reader cannot keep the JVM alive if the pipe is never closed.
        t.setDaemon(true);
        t.start();
        return t;
    }

    @Test
    public void selectionDownloadsOneAtATimeWithProgressIntoLocalFolder() throws Exception {
        dashcam.addFile(Kind.VIDEO, "A.MOV", 50_000, T1);
        dashcam.addFile(Kind.VIDEO, "B.MOV", 2_000_000, T2);
        // B.MOV's temporary file is a FIFO, so its download stalls until the reader drains it;
        // A.MOV, at 50,000 bytes, downloads normally.
        File slow = fifo("B.MOV");
        OnlineAlbumActivity album = open();
        TestDevice.waitFor(() -> list(album).getAdapter().getItemCount() == 2);

        // Select-all then download queues both files. Only B.MOV in row 0 starts, so it shows 0%
        // while A.MOV in row 1 waits and has not yet been requested from the card.
        album.findViewById(R.id.iv_edit).performClick();
        album.findViewById(R.id.iv_bottom_file_download).performClick();
        TestDevice.waitFor(() -> row(album, 0).findViewById(R.id.rl_online_file_download_container).getVisibility() == View.VISIBLE);
        assertEquals("0%", text(row(album, 0), R.id.tv_online_file_download_progress));
        assertEquals("等待下载", text(row(album, 1), R.id.tv_online_file_download_state));
        assertFalse(dashcam.requests.contains("/CARDV/MOVIE/A.MOV"));

        // A fresh album reads the queue: the queued file shows as waiting.
        OnlineAlbumActivity again = open();
        TestDevice.waitFor(() -> list(again).getAdapter().getItemCount() == 2);
        assertEquals("等待下载", text(row(again, 1), R.id.tv_online_file_download_state));

        CountDownLatch tick = new CountDownLatch(1), rest = new CountDownLatch(1);
        AtomicLong read = new AtomicLong();
        Thread reader = drain(slow, tick, rest, read);
        Thread.sleep(1100);  // progress is reported at most once a second
        tick.countDown();
        // The pattern accepts one or two digits with no leading zero, 1% to 99%, so neither the
        // starting 0% nor a finished 100% matches.
        TestDevice.waitFor(() -> text(row(album, 0), R.id.tv_online_file_download_progress).matches("[1-9][0-9]?%"));
        rest.countDown();
        reader.join(10_000);
        // All 2,000,000 bytes of B.MOV passed through the pipe.
        assertEquals(2_000_000, read.get());
        TestDevice.waitFor(() -> "已下载".equals(text(row(album, 0), R.id.tv_online_file_download_state))
                && "已下载".equals(text(row(album, 1), R.id.tv_online_file_download_state)));
        // A.MOV lands in VIDEO_DIR at its full size, and TMP_DIR ends empty, the pipe included.
        assertEquals(50_000, new File(FileUtil.VIDEO_DIR, "A.MOV").length());
        assertTrue(new File(FileUtil.VIDEO_DIR, "B.MOV").exists());
        assertEquals(0, new File(FileUtil.TMP_DIR).list().length);
    }

    @Test
    public void downloadSecondTapCancelsQueuesAreByTypeAndFailureResetsRow() throws Exception {
        dashcam.addFile(Kind.VIDEO, "A.MOV", 50_000, T1);
        dashcam.addFile(Kind.VIDEO, "B.MOV", 50_000, T2);
        dashcam.addFile(Kind.PHOTO, "P.JPG", 3000, T1);
        dashcam.addFile(Kind.EMERGENCY, "E.MOV", 4096, T1);
        // Row 0 is B.MOV, the newer video, whose download stalls on the FIFO and keeps the video
        // queue busy.
        File slow = fifo("B.MOV");
        OnlineAlbumActivity album = open();
        TestDevice.waitFor(() -> list(album).getAdapter().getItemCount() == 2);

        // Tapping B starts it and tapping A queues A behind B; a second tap on A takes it off the
        // queue, which the service confirms.
        row(album, 0).findViewById(R.id.iv_online_file_state).performClick();
        row(album, 1).findViewById(R.id.iv_online_file_state).performClick();
        assertEquals("等待下载", text(row(album, 1), R.id.tv_online_file_download_state));
        row(album, 1).findViewById(R.id.iv_online_file_state).performClick();
        assertEquals("未下载", text(row(album, 1), R.id.tv_online_file_download_state));
        // The second argument matches the tab index: 0 for videos, 2 for emergency files.
        assertFalse(binder().downloadTaskExists("A.MOV", 0));

        // The video slot is busy; a photo still downloads.
        page(album, 1);
        row(album, 0).findViewById(R.id.iv_online_file_state).performClick();
        TestDevice.waitFor(() -> "已下载".equals(text(row(album, 0), R.id.tv_online_file_download_state)));
        // The photo arrives whole, 3000 bytes, while B.MOV is still stalled.
        assertEquals(3000, new File(FileUtil.PHOTO_DIR, "P.JPG").length());

        // A file gone from the card since the list was read fails: back to not downloaded.
        page(album, 2);
        // Removing E.MOV from the card after the list was read makes its download request fail.
        dashcam.files.removeIf(f -> f.kind == Kind.EMERGENCY);
        row(album, 0).findViewById(R.id.iv_online_file_state).performClick();
        // The service drops the failed task, the row reads not downloaded again, and EVIDEO_DIR
        // stays empty.
        TestDevice.waitFor(() -> !binder().downloadTaskExists("E.MOV", 2));
        TestDevice.waitFor(() -> "未下载".equals(text(row(album, 0), R.id.tv_online_file_download_state)));
        assertEquals(0, new File(FileUtil.EVIDEO_DIR).list().length);

        page(album, 0);
        // Tapping the running B.MOV cancels it, and the row resets at once while the writer is
        // still blocked on the pipe.
        row(album, 0).findViewById(R.id.iv_online_file_state).performClick();
        assertEquals("未下载", text(row(album, 0), R.id.tv_online_file_download_state));
        // Zero-count latches let the reader drain the pipe without pausing. This unblocks the
        // cancelled download so its task can end, while the row stays not downloaded and no file
        // reaches VIDEO_DIR.
        Thread reader = drain(slow, new CountDownLatch(0), new CountDownLatch(0), new AtomicLong());
        reader.join(10_000);
        TestDevice.waitFor(() -> !binder().downloadTaskExists("B.MOV", 0));
        assertEquals("未下载", text(row(album, 0), R.id.tv_online_file_download_state));
        assertEquals(0, new File(FileUtil.VIDEO_DIR).list().length);
    }

    private DownloadService.MBinder binder() {
        // The cast to DownloadService.MBinder reaches downloadTaskExists, which takes a file name
        // and the tab index of its list.
        return (DownloadService.MBinder) service.get().onBind(null);
    }

    @Test
    public void deleteSelectionAfterConfirmSends4003AndDropsRows() {
        // addFile returns a string that identifies the file on the card; each delete request
        // carries it, encoded, as str.
        String first = dashcam.addFile(Kind.VIDEO, "A.MOV", 1024, T1);
        dashcam.addFile(Kind.VIDEO, "B.MOV", 1024, T2);
        String third = dashcam.addFile(Kind.VIDEO, "C.MOV", 1024, T3);
        OnlineAlbumActivity album = open();
        TestDevice.waitFor(() -> list(album).getAdapter().getItemCount() == 3);

        // Rows are newest first, so the long press selects C.MOV in row 0 and the tap adds A.MOV
        // in row 2, leaving B.MOV.
        row(album, 0).findViewById(R.id.rl_online_file_thumb).performLongClick();
        row(album, 2).findViewById(R.id.rl_online_file_thumb).performClick();
        album.findViewById(R.id.iv_bottom_file_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.tv_confirm).performClick();
        // After confirmation the latest dialog is a progress dialog; it stays up while the deletes
        // run and is no longer showing once the list is down to one row.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());  // the progress dialog
        TestDevice.waitFor(() -> list(album).getAdapter().getItemCount() == 1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("B.MOV", text(row(album, 0), R.id.tv_online_file_name));
        assertEquals(1, dashcam.files.size());
        assertTrue(dashcam.requests.contains("custom=1&cmd=4003&str=" + enc(third)));
        assertTrue(dashcam.requests.contains("custom=1&cmd=4003&str=" + enc(first)));
        // The selection count drops back to zero after the delete.
        assertEquals("已选择0", ((TextView) album.findViewById(R.id.tv_selected_file_num)).getText().toString());
    }

    private static String enc(String s) {
        // Percent-encodes only colon and backslash, which is enough to match the identifiers as
        // they appear in the logged query; for example a:\b becomes a%3A%5Cb.
        return s.replace(":", "%3A").replace("\\", "%5C");
    }

    @Test
    public void deleteRefusesEmergencyAndEmptySelection() {
        dashcam.addFile(Kind.VIDEO, "A.MOV", 1024, T1);
        dashcam.addFile(Kind.EMERGENCY, "E.MOV", 1024, T1);
        OnlineAlbumActivity album = open();
        TestDevice.waitFor(() -> list(album).getAdapter().getItemCount() == 1);

        // Long press then tap unselects the only row, so selection stays on with nothing picked,
        // and delete toasts that no file is selected.
        row(album, 0).findViewById(R.id.rl_online_file_thumb).performLongClick();
        row(album, 0).findViewById(R.id.rl_online_file_thumb).performClick();
        album.findViewById(R.id.iv_bottom_file_delete).performClick();
        assertEquals("未选择文件", ShadowToast.getTextOfLatestToast());

        page(album, 2);
        // On the emergency page, select-all plus delete is refused with a protected-file toast; no
        // dialog is shown and both files stay on the card.
        album.findViewById(R.id.iv_edit).performClick();
        album.findViewById(R.id.iv_bottom_file_delete).performClick();
        assertEquals("删除失败，此文件受保护", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(2, dashcam.files.size());
    }

    @Test
    public void videoOpensPlayerOnItsUrlAndPhotoViewerDeleteDropsIt() {
        dashcam.addFile(Kind.VIDEO, "A.MOV", 1024, T1);
        String photo = dashcam.addFile(Kind.PHOTO, "P.JPG", 2048, T1);
        OnlineAlbumActivity album = open();
        TestDevice.waitFor(() -> list(album).getAdapter().getItemCount() == 1);

        row(album, 0).performClick();
        Intent play = shadowOf(album).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(System.getProperty("dashcam.url") + "CARDV/MOVIE/A.MOV", play.getDataString());
        assertEquals("video/*", play.getType());

        page(album, 1);
        // A photo row starts PhotoDetailActivity for a result; building that activity from the
        // same intent stands in for the system launching it.
        row(album, 0).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(album).getNextStartedActivityForResult();
        assertEquals(PhotoDetailActivity.class.getName(), forResult.intent.getComponent().getClassName());
        PhotoDetailActivity viewer = Robolectric.buildActivity(PhotoDetailActivity.class, forResult.intent).setup().get();
        // The viewer fetches the photo from its card path before delete is tried.
        TestDevice.waitFor(() -> dashcam.requests.contains("/CARDV/PHOTO/P.JPG"));
        viewer.findViewById(R.id.iv_img_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        // Confirming the delete sends cmd 4003 for the photo and finishes the viewer.
        TestDevice.waitFor(viewer::isFinishing);
        assertTrue(dashcam.requests.contains("custom=1&cmd=4003&str=" + enc(photo)));
        assertTrue(dashcam.files.stream().noneMatch(f -> f.name.endsWith(".JPG")));

        // Passing the viewer's result code and intent back to the album removes the photo from its
        // list, and the album itself stays open.
        shadowOf(album).receiveResult(forResult.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        assertEquals(0, list(album).getAdapter().getItemCount());
        assertFalse(album.isFinishing());
    }
}
