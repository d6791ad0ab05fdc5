/*
 * Tests the setting tab's storage screen, its file-clearing screens and the about screen against
 * real files in the app's local folders. Each test empties those folders first, writes the files
 * it needs, opens the screen either from the setting tab of HomeActivity or directly, and follows
 * the Intents it starts into the next screens. The storage screen is checked for space figures,
 * file counts, pie slices and the saved space limit with its floor of 100; the clear screens are
 * checked for selection, deletion and what is left on disk.
 */
package com.zenvarex.lynkco.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.zenvarex.lynkco.R;
import com.zenvarex.lynkco.adapter.BaseAlbumAdapter;
import com.zenvarex.lynkco.util.FileUtil;
import com.zenvarex.lynkco.util.SPUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The setting tab's storage, file clearing and about screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingTabTest {

    /** FileUtil's folders are fixed once per JVM, so files left by another test are removed first. */
    @Before
    public void emptyLocalFolders() {
        // Only the files directly in each folder are deleted; a folder that does not exist yet
        // gives null and is skipped.
        for (String dir : new String[]{FileUtil.PHOTO_DIR, FileUtil.VIDEO_DIR, FileUtil.EVIDEO_DIR}) {
            File[] files = new File(dir).listFiles();
            if (files != null) for (File file : files) file.delete();
        }
    }

    /** The setting tab of HomeActivity, with the row of this id tapped; returns the Intent it sent. */
    private static Intent tapSettingRow(int id) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)).setup().get();
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(2).view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(id).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The Intent must name the expected screen, and that screen is then built from it so its
        // extras carry over.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void files(String dir, String... names) throws IOException {
        new File(dir).mkdirs();
        // Three bytes each, so every file exists and has a size but its content is not read.
        for (String name : names) Files.write(new File(dir, name).toPath(), new byte[]{1, 2, 3});
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void storageShowsSpaceChartCountsAndSavesTheLimitWithAFloorOf100() throws IOException {
        // 16 GiB in all, 4 GiB free (4096-byte blocks).
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4 << 20, 1 << 20, 1 << 20);
        files(FileUtil.PHOTO_DIR, "a.jpg", "b.jpg");
        files(FileUtil.VIDEO_DIR, "a.mp4");
        files(FileUtil.EVIDEO_DIR, "b.mp4", "c.mp4");
        Intent intent = tapSettingRow(R.id.rl_storage_manage);
        StorageManageActivity storage = Robolectric.buildActivity(StorageManageActivity.class, intent).setup().get();

        assertEquals("16.00GB", text(storage, R.id.tv_space_total));
        // Two photos are counted in the photo folder; the video count below adds the one file in
        // VIDEO_DIR to the two in EVIDEO_DIR, giving 3.
        assertEquals("当前照片2张,最多还能存储3063张。", text(storage, R.id.tv_photo_free_nb));
        assertEquals("当前短视频3个,最多还能存储18个。", text(storage, R.id.tv_video_free_nb));
        // The pie: used (3/4) in red, free in blue.
        View chart = ((ViewGroup) storage.findViewById(R.id.rl_chart_container)).getChildAt(0);
        List<String> slices = new ArrayList<>();
        // The chart has to be laid out with a size before drawing, or its arcs would have no area.
        chart.layout(0, 0, 400, 400);
        // The Canvas only records each arc's colour and rounded sweep instead of drawing it, so
        // the pie can be compared as text.
        chart.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawArc(RectF oval, float start, float sweep, boolean useCenter, Paint paint) {
                slices.add(Integer.toHexString(paint.getColor()) + " " + Math.round(sweep));
            }
        });
        assertEquals(List.of("ffeb3223 270", "ff0023f5 90"), slices);

        EditText limit = storage.findViewById(R.id.edt_space_limit);
        assertEquals("100", limit.getText().toString());
        // A value under 100 is put back to 100 while typing.
        limit.setText("050");
        assertEquals("100", limit.getText().toString());
        // An emptied field and a number past int range are taken without a crash.
        limit.setText("");
        limit.setText("12345678901");
        // Eleven digits are past int range; the field keeps the first nine instead of failing.
        assertEquals("123456789", limit.getText().toString());
        limit.setText("250");
        storage.onBackPressed();
        assertTrue(storage.isFinishing());
        // Leaving with back saves the typed limit, 250, under this key.
        assertEquals(250, SPUtil.getInstance().get().getInt("sp_key_space_limit", 0));

        // Opening the screen again reads the saved 250 back into the field.
        storage = Robolectric.buildActivity(StorageManageActivity.class, intent).setup().get();
        limit = storage.findViewById(R.id.edt_space_limit);
        assertEquals("250", limit.getText().toString());
        // Saving keeps the floor.
        limit.setText("30");
        // Leaving through the title saves as well, and 30 is stored as 100.
        storage.findViewById(R.id.tv_title).performClick();
        assertTrue(storage.isFinishing());
        assertEquals(100, SPUtil.getInstance().get().getInt("sp_key_space_limit", 0));
    }

    @Test
    public void clearScreensSelectAllOrNoneAndDeletePhotosOrTheVideosOfBothFolders() throws IOException {
        files(FileUtil.PHOTO_DIR, "a.jpg", "b.jpg");
        files(FileUtil.VIDEO_DIR, "a.mp4");
        files(FileUtil.EVIDEO_DIR, "b.mp4");
        Intent intent = tapSettingRow(R.id.rl_storage_manage);
        StorageManageActivity storage = Robolectric.buildActivity(StorageManageActivity.class, intent).setup().get();

        int[] icons = {R.id.iv_photo_clear, R.id.iv_video_clear};
        String[] titles = {"图片", "视频"};
        for (int i = 0; i < 2; i++) {
            // The photo icon opens the clear screen for pictures and the video icon the one for
            // videos, each with its own title.
            storage.findViewById(icons[i]).performClick();
            FileClearActivity clear = follow(storage, FileClearActivity.class);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(titles[i], text(clear, R.id.tv_title));
            View delete = clear.findViewById(R.id.btn_delete);
            assertEquals(View.VISIBLE, delete.getVisibility());
            BaseAlbumAdapter<?> adapter = (BaseAlbumAdapter<?>) ((RecyclerView) clear.findViewById(R.id.rv_album_list)).getAdapter();
            // Each screen lists one day header and its two files: a.jpg and b.jpg, or a.mp4 and
            // b.mp4 from the two video folders.
            assertEquals(3, adapter.getItemCount()); // a day header and two files

            CheckBox all = clear.findViewById(R.id.cb_edit);
            all.performClick();
            assertEquals(2, adapter.getSelectedItemList().size()); // the files, not the header
            // A second press clears the selection, and the third selects everything again before
            // deleting.
            all.performClick();
            assertTrue(adapter.getSelectedItemList().isEmpty());
            all.performClick();
            delete.performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
            // With nothing left in the list the delete button is hidden.
            assertEquals(View.INVISIBLE, delete.getVisibility());
            assertEquals(0, adapter.getItemCount());
        }
        // The photo folder and the emergency video folder must both end up empty.
        assertEquals(0, new File(FileUtil.PHOTO_DIR).list().length + new File(FileUtil.EVIDEO_DIR).list().length);
    }

    @Test
    public void videoClearCountsTheEmergencyFolderBeforeAndAfterADelete() throws IOException {
        files(FileUtil.VIDEO_DIR, "a.mp4");
        files(FileUtil.EVIDEO_DIR, "b.mp4");
        // Built without an Intent, so the screen does not depend on being opened from the setting
        // tab.
        StorageManageActivity storage = Robolectric.buildActivity(StorageManageActivity.class).setup().get();
        storage.findViewById(R.id.iv_video_clear).performClick();
        FileClearActivity clear = follow(storage, FileClearActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        // Rows: the day header, a.mp4 (Videos), b.mp4 (Locals); select a.mp4 and delete it.
        RecyclerView list = clear.findViewById(R.id.rv_album_list);
        // Position 1 is a.mp4, right after the day header.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        clear.findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        assertEquals(List.of(), List.of(new File(FileUtil.VIDEO_DIR).list()));
        assertEquals(List.of("b.mp4"), List.of(new File(FileUtil.EVIDEO_DIR).list()));
        // The delete button stays visible because b.mp4 is still listed.
        assertEquals(View.VISIBLE, clear.findViewById(R.id.btn_delete).getVisibility());
    }

    @Test
    public void aboutShowsTheVersionNameAndCloses() {
        Intent intent = tapSettingRow(R.id.rl_about_app);
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("领克记录仪 V1.0", text(about, R.id.tv_about_version));
        // Tapping the title closes the about screen.
        about.findViewById(R.id.tv_title).performClick();
        assertTrue(about.isFinishing());
    }
}
