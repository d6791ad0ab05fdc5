/*
 * Shows how much external storage is used and free, as text and as a pie chart, and how many
 * photos and short videos are stored, with an estimate of how many more fit in the free space. It
 * also edits a space limit that is saved to shared preferences when the screen is left by the back
 * key or the title. onResume reads the disk figures through getSpace into three byte fields. The
 * total text, the chart and both counts are built from those fields, so the chart and counts are
 * redrawn on every return, for example after FileClearActivity deletes files.
 */
package com.zenvarex.lynkco.main;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvarex.lynkco.R;
import com.zenvarex.lynkco.base.BaseActivity;
import com.zenvarex.lynkco.util.FileType;
import com.zenvarex.lynkco.util.FileUtil;
import com.zenvarex.lynkco.util.SPUtil;

import java.io.File;
import java.util.Locale;

import org.achartengine.GraphicalView;
import org.achartengine.chart.PieChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

/**
 * 存储空间管理
 */
public class StorageManageActivity extends BaseActivity {

    private static final String TAG = StorageManageActivity.class.getSimpleName();
    private TextView mTvTitle, mTvTotalSpace, mTvFreePhotoNum, mTvFreeVideoNum;
    private EditText mEdtSpaceLimit;
    private RelativeLayout mRlChartContainer;
    /**
     * Created once and reused. Each resume clears and refills the series and renderer instead of
     * making new ones.
     */
    private CategorySeries mSeries = new CategorySeries("");
    private DefaultRenderer mRenderer = new DefaultRenderer();
    private GraphicalView mSpacePieChartView;
    private ImageView mIvClearPhoto, mIvClearVideo;
    /**
     * Byte counts written only by getSpace. They stay 0 until the first onResume.
     */
    private long mTotalSpace = 0;
    private long mUsedSpace = 0;
    private long mFreeSpace = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storage_manage);
        mTvTitle = findViewById(R.id.tv_title);
        mEdtSpaceLimit = findViewById(R.id.edt_space_limit);
        mTvTotalSpace = findViewById(R.id.tv_space_total);
        mRlChartContainer = findViewById(R.id.rl_chart_container);
        mTvFreePhotoNum = findViewById(R.id.tv_photo_free_nb);
        mTvFreeVideoNum = findViewById(R.id.tv_video_free_nb);
        mIvClearPhoto = findViewById(R.id.iv_photo_clear);
        mIvClearVideo = findViewById(R.id.iv_video_clear);
        mTvTitle.setOnClickListener(onClickListener);

        // The limit is kept in shared preferences under "sp_key_space_limit". 100 is both the
        // default shown and the lowest value kept: the watcher below raises a three-digit value
        // under 100, and saving turns a shorter entry into 100.
        mEdtSpaceLimit.setText(SPUtil.getInstance().get().getInt("sp_key_space_limit", 100) + "");
        mEdtSpaceLimit.addTextChangedListener(textWatcher);
        mIvClearPhoto.setOnClickListener(onClickListener);
        mIvClearVideo.setOnClickListener(onClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Must run first, because every step below reads mTotalSpace, mUsedSpace or mFreeSpace.
        getSpace();
        mTvTotalSpace.setText(String.format(Locale.getDefault(), "%.2fGB", unitSpace(mTotalSpace)));
        buildRenderer();
        // Example: total 64 GB and free 16 GB give used 48 GB, so the slices are 75 and 25
        // percent.
        buildCategorySeries(unitSpace(mUsedSpace), unitSpace(mFreeSpace), unitSpace(mTotalSpace));
        // The chart of the last resume is replaced, not stacked under the new one.
        mRlChartContainer.removeView(mSpacePieChartView);
        PieChart chart = new PieChart(mSeries, mRenderer);
        mSpacePieChartView = new GraphicalView(this, chart);
        // Returning true consumes every touch, so the chart's own touch handling never runs and
        // the pie cannot be moved or zoomed.
        mSpacePieChartView.setOnTouchListener((v, event) -> true);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT
                , RelativeLayout.LayoutParams.MATCH_PARENT);
        mSpacePieChartView.setLayoutParams(params);
        mRlChartContainer.addView(mSpacePieChartView);

        refreshPhotoNum();
        refreshVideoNum();
    }

    @Override
    public void onBackPressed() {
        String fileLimit = mEdtSpaceLimit.getText().toString().trim();
        // Same save rule as a title click. "50" is stored as 100 and "250" as 250. commit writes
        // synchronously before the activity finishes.
        SPUtil.getInstance().get().edit().putInt("sp_key_space_limit", fileLimit.length() < 3 ? 100 : Integer.parseInt(fileLimit)).commit();
        finish();
    }

    private void getSpace() {
        // getFreeBytes counts all free blocks on the external storage root, including any the
        // system reserves, not only those available to apps.
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        mTotalSpace = statFs.getTotalBytes();
        mFreeSpace = statFs.getFreeBytes();
        mUsedSpace = mTotalSpace - mFreeSpace;
        Log.e(TAG, "total: " + unitSpace(mTotalSpace) + ", free: " + unitSpace(mFreeSpace)
                + ", used: " + unitSpace(mUsedSpace));
    }

    /**
     * 创建绘画工具
     */
    private void buildRenderer() {
        // Runs on every resume, so old series renderers are removed before two are added again.
        // Their order, red then blue, matches the used-then-free order of the slices added in
        // buildCategorySeries.
        if (mRenderer == null) return;
        mRenderer.setLabelsTextSize(28);
        mRenderer.setLegendTextSize(28);
        mRenderer.setLabelsColor(Color.BLACK);
        mRenderer.removeAllRenderers();

        SimpleSeriesRenderer simpleSeriesUsed = new SimpleSeriesRenderer();
        simpleSeriesUsed.setColor(Color.parseColor("#EB3223"));
        SimpleSeriesRenderer simpleSeriesFree = new SimpleSeriesRenderer();
        simpleSeriesFree.setColor(Color.parseColor("#0023F5"));
        mRenderer.addSeriesRenderer(simpleSeriesUsed);
        mRenderer.addSeriesRenderer(simpleSeriesFree);
    }

    /**
     * 添加数据
     *
     * @param used  已用空间
     * @param free  剩余空间
     * @param total 总空间
     */
    private void buildCategorySeries(double used, double free, double total) {
        if (mSeries == null) return;
        mSeries.clear();
        // Slice values are percentages of the total, and the labels carry the GB figure. For
        // example, used 48 with total 64 gives 75.
        mSeries.add(String.format(Locale.getDefault(), "已用%.2fGB", used), used * 100 / total);
        mSeries.add(String.format(Locale.getDefault(), "剩余%.2fGB", free), free * 100 / total);
    }

    /**
     * Counts every name the directory lists, subdirectories included. It gives 0 for an empty
     * path, a path that is not a directory, or a listing that returns null.
     */
    private int getDirFileNum(String dir) {
        if (TextUtils.isEmpty(dir)) return 0;

        File file = new File(dir);
        if (!file.isDirectory()) return 0;

        String[] list = file.list();
        if (list == null) return 0;

        return list.length;
    }

    private void refreshPhotoNum() {
        int photoNum = getDirFileNum(FileUtil.PHOTO_DIR);
        // 按每张照片约1369KB估算
        int canTake = (int) Math.floor(mFreeSpace / 1024F / 1369);
        mTvFreePhotoNum.setText(String.format(Locale.getDefault(), "当前照片%d张,最多还能存储%d张。", photoNum, canTake));
    }

    private void refreshVideoNum() {
        // Both video directories count as short videos.
        int videoNum = getDirFileNum(FileUtil.VIDEO_DIR) + getDirFileNum(FileUtil.EVIDEO_DIR);
        // 按每个短视频约222MB估算
        int canRecord = (int) Math.floor(mFreeSpace / 1024F / 1024F / 222);
        mTvFreeVideoNum.setText(String.format(Locale.getDefault(), "当前短视频%d个,最多还能存储%d个。", videoNum, canRecord));
    }

    private double unitSpace(long size) {
        // Converts bytes to GB in steps of 1024, computed in float and widened to double. For
        // example, 68719476736 bytes gives 64.0.
        return size / 1024F / 1024F / 1024F;
    }

    /**
     * One listener for three views. The title saves the limit like the back key before closing,
     * and each clear icon opens the clearing screen for its file type.
     */
    private View.OnClickListener onClickListener = (v) -> {
        switch (v.getId()) {
            case R.id.tv_title:
                String fileLimit = mEdtSpaceLimit.getText().toString().trim();
                SPUtil.getInstance().get().edit().putInt("sp_key_space_limit", fileLimit.length() < 3 ? 100 : Integer.parseInt(fileLimit)).commit();
                finish();
                break;
            case R.id.iv_photo_clear:
                // On return, onResume recounts the files and redraws the chart.
                FileClearActivity.jump(this, FileType.PHOTO);
                break;
            case R.id.iv_video_clear:
                FileClearActivity.jump(this, FileType.VIDEO);
                break;
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Shorter entries are left alone so a new value can be typed digit by digit; the
            // layout's maxLength keeps the number within int range.
            if (s.length() < 3) return;
            // Example: typing "099" parses to 99, so the text is reset to "100". That setText
            // fires this method again with 100, which is not below 100, so the repeat stops there.
            int limit = Integer.parseInt(s.toString());
            if (limit < 100) {
                mEdtSpaceLimit.setText("100");
            }
        }
    };
}
