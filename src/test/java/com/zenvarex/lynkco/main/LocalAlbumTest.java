/*
 * Drives the album tab of HomeActivity over the app's local video, photo and emergency video
 * folders, which setUp empties before each test. file() writes a file with a chosen modification
 * time, openAlbum() opens the tab and one of its three pages and waits for rows, and rows()
 * renders a list as header dates and "file" markers for the assertions. The tests cover day
 * grouping, edit mode with share and delete, the one-video share rule, the photo viewer's moves
 * and deletes and the result it returns, and the view intent for videos, all with FileProvider
 * content URIs.
 */
package com.zenvarex.lynkco.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.zenvarex.lynkco.R;
import com.zenvarex.lynkco.TestDevice;
import com.zenvarex.lynkco.util.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import dashcam.Dashcam;

/** The album tab of HomeActivity over the app's local folders, and the photo viewer. */
@RunWith(RobolectricTestRunner.class)
public class LocalAlbumTest {
    /**
     * DAY1 is the older day; files dated with it are expected below DAY2's in the lists.
     */
    private static final LocalDate DAY1 = LocalDate.of(2024, 5, 1);
    private static final LocalDate DAY2 = LocalDate.of(2024, 5, 2);

    private Dashcam dashcam;
    private HomeActivity home;
    /**
     * Set by album() each time it is called, and read by page(), list() and click().
     */
    private Fragment album;

    @Before
    public void setUp() throws Exception {
        dashcam = TestDevice.start();
        FileUtil.createLocalFileDir();
        for (String dir : new String[]{FileUtil.VIDEO_DIR, FileUtil.PHOTO_DIR, FileUtil.EVIDEO_DIR}) {
            // listFiles gives null when a folder is missing, so that folder is skipped.
            File[] old = new File(dir).listFiles();
            if (old != null) for (File f : old) f.delete();
        }
    }

    @After
    public void tearDown() {
        dashcam.stop();
    }

    private static File file(String dir, String name, LocalDate day, int hour) throws IOException {
        File f = new File(dir, name);
        // Photos are real 8 by 6 JPEGs so thumbnails and the viewer have an image to decode; other
        // files are empty, and createNewFile fails the test if the name already exists.
        if (dir.equals(FileUtil.PHOTO_DIR)) {
            ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", f);
        } else {
            assertTrue(f.createNewFile());
        }
        // Modification time set to the whole hour of that day in the system zone, e.g. DAY2 with 9
        // gives 2024-05-02 09:00 local; the lists group by this date.
        assertTrue(f.setLastModified(day.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()));
        return f;
    }

    /** Opens HomeActivity as the splash screen does, then its album tab and the album's page. */
    private RecyclerView openAlbum(int page) {
        // Granted, as on a phone where the app already asked once; Wi-Fi off, so the device tab
        // does not connect to the camera and open its preview.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        Intent intent = new Intent(app, HomeActivity.class);
        home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // album() runs inside the condition, so the field is set once the fragment exists with a
        // view.
        TestDevice.waitFor(() -> fragment(home.getSupportFragmentManager().getFragments(), LocalAlbumFragment.class) != null
                && album().getView() != null);
        return page(page);
    }

    /** Selects the album's tab for a page (video, photo, emergency video) and waits for its rows. */
    private RecyclerView page(int page) {
        ((TabLayout) album.getView().findViewById(R.id.tl_files)).getTabAt(page).select();
        // Waits for at least one row, so a page with no files fails the test after 10 s.
        TestDevice.waitFor(() -> list(page) != null && list(page).getChildCount() > 0);
        return list(page);
    }

    private Fragment album() {
        album = fragment(home.getSupportFragmentManager().getFragments(), LocalAlbumFragment.class);
        return album;
    }

    private RecyclerView list(int page) {
        // Page 0 is videos, 1 photos, 2 emergency videos.
        Class<?> type = page == 0 ? VideoListFragment.class : page == 1 ? PictureListFragment.class : EVideoListFragment.class;
        Fragment f = fragment(album.getChildFragmentManager().getFragments(), type);
        // Null until the page's fragment exists and has a view, which the waits in page() poll
        // for.
        return f == null || f.getView() == null ? null : f.getView().findViewById(R.id.rv_album_list);
    }

    private static Fragment fragment(List<Fragment> fragments, Class<?> type) {
        for (Fragment f : fragments) if (type.isInstance(f)) return f;
        return null;
    }

    /** Each row as the user sees it: a header's date, or "file" for a thumbnail. */
    private List<String> rows(RecyclerView rv) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View row = rv.findViewHolderForAdapterPosition(i).itemView;
            // Date headers are bare TextViews; any other row view counts as a file.
            rows.add(row instanceof TextView ? ((TextView) row).getText().toString() : "file");
        }
        return rows;
    }

    private void clickRow(RecyclerView rv, int position) {
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        album.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        // The latest dialog, asserted to be showing before its confirm button is clicked.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tv_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A local file as the app hands it to other apps: through its FileProvider, not as file://. */
    private static Uri content(String folder, File file) {
        return Uri.parse("content://com.zenvarex.lynkco.fileprovider/" + FileUtil.BASE + "/" + folder + "/" + file.getName());
    }

    @Test
    public void filesListedByDayNewestFirstWithThumbnails() throws Exception {
        file(FileUtil.PHOTO_DIR, "a.jpg", DAY1, 10);
        file(FileUtil.PHOTO_DIR, "b.jpg", DAY2, 9);
        file(FileUtil.PHOTO_DIR, "c.jpg", DAY2, 11);
        file(FileUtil.VIDEO_DIR, "v.mp4", DAY1, 10);
        RecyclerView rv = openAlbum(1);
        // The newer day comes first: DAY2 holds b and c, DAY1 holds a; the video is on page 0
        // only.
        assertEquals(List.of("2024-05-02", "file", "file", "2024-05-01", "file"), rows(rv));
        // The placeholder until Glide has decoded the photo.
        ImageView thumb = rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_local_file_thumb);
        // getCreatedFromResId is -1 for a drawable not loaded from a resource, so the placeholder
        // has been replaced.
        TestDevice.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return shadowOf(thumb.getDrawable()).getCreatedFromResId() == -1;
        });
        assertEquals(List.of("2024-05-01", "file"), rows(page(0)));
    }

    @Test
    public void editModeSelectAllShareAndDeleteDropsTheEmptiedDay() throws Exception {
        File a = file(FileUtil.PHOTO_DIR, "a.jpg", DAY1, 10);
        File b = file(FileUtil.PHOTO_DIR, "b.jpg", DAY2, 9);
        File c = file(FileUtil.PHOTO_DIR, "c.jpg", DAY2, 11);
        RecyclerView rv = openAlbum(1);

        click(R.id.tv_select);
        assertEquals(View.VISIBLE, album.getView().findViewById(R.id.tv_select_all).getVisibility());
        assertEquals(View.VISIBLE, album.getView().findViewById(R.id.rl_bottom_btns).getVisibility());
        // Select-all marks all three photos, so share sends them together.
        click(R.id.tv_select_all);
        click(R.id.iv_file_share);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        // The started intent is a chooser; the send intent is inside it as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, streams.size());
        assertTrue(streams.contains(content(FileUtil.PHOTO, a)));
        // Masked, so only the read grant is checked and other flags may be set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Unselect all, then pick the only file of day 1 and one of the two of day 2.
        click(R.id.tv_select);
        click(R.id.tv_select);
        // Row 4 is a, day 1's only file, and row 1 is b; c stays unselected.
        clickRow(rv, 4);
        clickRow(rv, 1);
        // In edit mode a row click only selects; it opens nothing.
        assertNull(shadowOf(home).getNextStartedActivity());
        click(R.id.iv_file_delete);
        // Still there until the dialog is confirmed.
        assertTrue(a.exists());
        confirm();
        assertFalse(a.exists());
        assertFalse(b.exists());
        assertTrue(c.exists());
        // Day 1's header is gone with its last file.
        assertEquals(List.of("2024-05-02", "file"), rows(rv));
    }

    @Test
    public void videosShareOneAtATime() throws Exception {
        File v1 = file(FileUtil.VIDEO_DIR, "v1.mp4", DAY1, 10);
        file(FileUtil.VIDEO_DIR, "v2.mp4", DAY1, 11);
        RecyclerView rv = openAlbum(0);
        click(R.id.tv_select);
        click(R.id.tv_select_all);
        click(R.id.iv_file_share);
        // Two videos selected: share refuses with this toast and starts nothing.
        assertEquals("一次只能分享一个视频文件", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());

        // With both selected, clicking row 2 unselects v2, leaving v1 at row 1.
        clickRow(rv, 2);
        click(R.id.iv_file_share);
        Intent send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // One video goes as a single EXTRA_STREAM in ACTION_SEND.
        assertEquals(content(FileUtil.VIDEO, v1), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void photoViewerMovesSharesDeletesAndAlbumDropsDeletedRows() throws Exception {
        file(FileUtil.PHOTO_DIR, "a.jpg", DAY2, 9);
        File b = file(FileUtil.PHOTO_DIR, "b.jpg", DAY2, 10);
        File c = file(FileUtil.PHOTO_DIR, "c.jpg", DAY2, 11);
        file(FileUtil.PHOTO_DIR, "d.jpg", DAY1, 11);
        RecyclerView rv = openAlbum(1);
        // Row 2 is b, the second of DAY2's three photos.
        clickRow(rv, 2);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(PhotoDetailActivity.class.getName(), open.getComponent().getClassName());

        PhotoDetailActivity detail = Robolectric.buildActivity(PhotoDetailActivity.class, open).setup().get();
        TextView counter = detail.findViewById(R.id.tv_counter);
        // The viewer counts only the day of the opened photo, so d on DAY1 is not among the three.
        assertEquals("2/3", counter.getText().toString());
        detail.findViewById(R.id.iv_img_next).performClick();
        assertEquals("3/3", counter.getText().toString());
        detail.findViewById(R.id.iv_img_next).performClick();
        // Next on the last photo leaves the counter at 3/3.
        assertEquals("3/3", counter.getText().toString());
        // A drag to the right, x 50 to 300, goes to the previous photo.
        swipe(detail.findViewById(R.id.iv_photo_preview), 50, 300);
        assertEquals("2/3", counter.getText().toString());
        detail.findViewById(R.id.iv_img_pre).performClick();
        detail.findViewById(R.id.iv_img_pre).performClick();
        // Previous stops at the first photo: two presses from 2/3 end at 1/3.
        assertEquals("1/3", counter.getText().toString());
        // A drag to the left goes to the next photo.
        swipe(detail.findViewById(R.id.iv_photo_preview), 300, 50);
        assertEquals("2/3", counter.getText().toString());

        detail.findViewById(R.id.iv_img_share).performClick();
        Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(content(FileUtil.PHOTO, b), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Delete b (2/3), then c, now the last of the list: the viewer stays on the new last one.
        detail.findViewById(R.id.iv_img_delete).performClick();
        confirm();
        assertFalse(b.exists());
        // c moves into b's place, now the last of two.
        assertEquals("2/2", counter.getText().toString());
        detail.findViewById(R.id.iv_img_delete).performClick();
        confirm();
        assertFalse(c.exists());
        assertEquals("1/1", counter.getText().toString());

        detail.onBackPressed();
        assertTrue(detail.isFinishing());
        // The viewer's result code and intent are delivered to HomeActivity through its shadow, as
        // on a real return.
        shadowOf(home).receiveResult(open, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // b and c are dropped; a and d remain under their days.
        assertEquals(List.of("2024-05-02", "file", "2024-05-01", "file"), rows(rv));
    }

    @Test
    public void deletingTheLastPhotoOfADayClosesTheViewerAndDropsTheDay() throws Exception {
        File a = file(FileUtil.PHOTO_DIR, "a.jpg", DAY2, 9);
        file(FileUtil.PHOTO_DIR, "d.jpg", DAY1, 11);
        RecyclerView rv = openAlbum(1);
        // Row 1 is a, DAY2's only photo; d is on DAY1, so the viewer shows 1/1.
        clickRow(rv, 1);
        Intent open = shadowOf(home).getNextStartedActivity();
        PhotoDetailActivity detail = Robolectric.buildActivity(PhotoDetailActivity.class, open).setup().get();
        assertEquals("1/1", ((TextView) detail.findViewById(R.id.tv_counter)).getText().toString());
        detail.findViewById(R.id.iv_img_delete).performClick();
        confirm();
        assertFalse(a.exists());
        // Deleting the last photo the viewer holds closes it with RESULT_OK, and HomeActivity then
        // drops the emptied day.
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        shadowOf(home).receiveResult(open, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        assertEquals(List.of("2024-05-01", "file"), rows(rv));
    }

    @Test
    public void videoOpensActionViewOnItsFile() throws Exception {
        File v = file(FileUtil.VIDEO_DIR, "v.mp4", DAY1, 10);
        File e = file(FileUtil.EVIDEO_DIR, "e.mp4", DAY1, 10);
        clickRow(openAlbum(0), 1);
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(content(FileUtil.VIDEO, v), view.getData());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertEquals("video/*", view.getType());

        // Page 2, the emergency videos, opens its file the same way.
        clickRow(page(2), 1);
        assertEquals(content(FileUtil.EVIDEO, e), shadowOf(home).getNextStartedActivity().getData());
    }

    private static void swipe(View v, float fromX, float toX) {
        // Down, move and up share one down time, 20 ms apart at y 100; the move sits at the
        // midpoint, e.g. 50 to 300 passes through 175.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 100, 0));
    }
}
