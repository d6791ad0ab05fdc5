/*
 * Shows a screen for deleting local photos or videos and keeps its delete button in step with how
 * many files are on disk. jump starts it with a file-type extra. onCreate picks the matching album
 * fragment, counts the entries in the directories for that type, adds the fragment, and hides the
 * delete button when the count is zero. onResume puts the fragment into edit mode. The title,
 * delete button and select-all checkbox forward to the fragment, and onDeleteComplete repeats the
 * count and button update.
 */
package com.zenvarex.lynkco.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvarex.lynkco.R;
import com.zenvarex.lynkco.base.BaseActivity;
import com.zenvarex.lynkco.base.BaseAlbumFragment;
import com.zenvarex.lynkco.util.FileType;
import com.zenvarex.lynkco.util.FileUtil;

import java.io.File;

public class FileClearActivity extends BaseActivity {

    /**
     * Intent key for the int file type, written by jump and read in onCreate.
     */
    private static final String EXTRA_FILE_TYPE = "extra_file_type";
    /**
     * Only FileType.PHOTO selects the photo branch; any other value is treated as video in both
     * onCreate and onDeleteComplete.
     */
    private int mFileType = FileType.PHOTO;
    /**
     * Created in onCreate. onResume and both listeners call into it, so they depend on onCreate
     * having run first.
     */
    private BaseAlbumFragment mBaseFragment = null;

    private TextView mTvTitle;
    private CheckBox mCbSelectAll;
    private RelativeLayout mFragmentContainer;
    private Button mBtnDelete;

    private static final String TAG = FileClearActivity.class.getSimpleName();
    /**
     * Total entries in the directories for the current type; for example, 4 entries in VIDEO_DIR
     * plus 2 in EVIDEO_DIR gives 6.
     */
    private int fileCount = 0;

    /**
     * A null context returns without starting anything.
     */
    public static void jump(Context context, int fileType) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, FileClearActivity.class);
        intent.putExtra(EXTRA_FILE_TYPE, fileType);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_clear);

        mTvTitle = findViewById(R.id.tv_title);
        mCbSelectAll = findViewById(R.id.cb_edit);
        mFragmentContainer = findViewById(R.id.rl_fragment_container);
        mBtnDelete = findViewById(R.id.btn_delete);

        mTvTitle.setOnClickListener(onClickListener);
        mBtnDelete.setOnClickListener(onClickListener);
        mCbSelectAll.setOnCheckedChangeListener(onCheckedChangeListener);

        if (getIntent() != null) {
            // If the extra is missing, the value falls back to FileType.PHOTO, so the screen shows
            // photos.
            mFileType = getIntent().getIntExtra(EXTRA_FILE_TYPE, FileType.PHOTO);
        }

        // Photos are counted from one directory; videos are the sum of two directories and are
        // shown together by AllVideoListFragment.
        if (mFileType == FileType.PHOTO) { // 照片
            fileCount = getDirFileNum(FileUtil.PHOTO_DIR);
            mBaseFragment = new PictureListFragment(BaseAlbumFragment.Source.LOCAL);
            mTvTitle.setText("图片");
        } else {
            fileCount = getDirFileNum(FileUtil.VIDEO_DIR); // ND视频
            fileCount += getDirFileNum(FileUtil.EVIDEO_DIR); // 紧急录像
            mBaseFragment = new AllVideoListFragment(BaseAlbumFragment.Source.LOCAL);
            mTvTitle.setText("视频");
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // commit schedules the add rather than running it at once, so the fragment is attached
        // after onCreate returns.
        transaction.add(R.id.rl_fragment_container, mBaseFragment).commit();

        // INVISIBLE hides the button but keeps its layout space, so the layout does not shift when
        // files appear or disappear.
        if (fileCount == 0) {
            mBtnDelete.setVisibility(View.INVISIBLE);
        } else {
            mBtnDelete.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the fragment is in selection mode each time this screen comes
        // back to the foreground.
        mBaseFragment.editMode(true);
    }

    /**
     * Tapping the title closes the screen; the delete button hands deletion of the current
     * selection to the fragment.
     */
    private View.OnClickListener onClickListener = view -> {
        switch (view.getId()) {
            case R.id.tv_title:
                finish();
                break;
            case R.id.btn_delete:
                mBaseFragment.deleteFile();
                break;
        }
    };

    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = (compoundButton, checked) -> {
        if (checked) {
            mBaseFragment.selectAll();
        } else {
            mBaseFragment.clearSelect();
        }
    };

    /**
     * Counts direct entries of one directory, subdirectories included, without recursing. It
     * returns 0 for an empty path, a missing path or a plain file, and when list() returns null
     * because the directory could not be read.
     */
    private int getDirFileNum(String dirPath) {
        if (TextUtils.isEmpty(dirPath)) {
            return 0;
        }

        File dirFile = new File(dirPath);
        if (!dirFile.isDirectory()) {
            return 0;
        }

        String[] files = dirFile.list();
        if (files == null) {
            return 0;
        }

        return files.length;
    }

    /**
     * Uses the same counting as onCreate. The reset to 0 is overwritten immediately by the
     * recount.
     */
    public void onDeleteComplete() {
        fileCount = 0;
        if (mFileType == FileType.PHOTO) { // 照片
            fileCount = getDirFileNum(FileUtil.PHOTO_DIR);
        } else {
            fileCount = getDirFileNum(FileUtil.VIDEO_DIR); // ND视频
            fileCount += getDirFileNum(FileUtil.EVIDEO_DIR); // 紧急录像
        }

        if (fileCount == 0) {
            mBtnDelete.setVisibility(View.INVISIBLE);
        } else {
            mBtnDelete.setVisibility(View.VISIBLE);
        }
    }
}
