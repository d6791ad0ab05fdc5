/*
 * Full-screen viewer that pages through a list of photos passed in by an album screen, from either
 * local files or an online source. jump() packs the list, source and start position into the
 * intent, initData() reads them back, and each page turn resolves a path with getNewImagePath()
 * and hands it to loadImage(). Swipes and the prev/next buttons share showPrevious()/showNext(),
 * which keep mCurrentPosition and the "n/total" counter in step. Deletions go through a confirm
 * dialog, then afterDeleteComplete() removes the item and records it in mDeletedFileList. That
 * list is returned to the caller in the result intent when the screen closes.
 */
package com.zenvarex.lynkco.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.hjq.toast.ToastUtils;
import com.zenvarex.lynkco.R;
import com.zenvarex.lynkco.base.BaseActivity;
import com.zenvarex.lynkco.base.BaseAlbumFragment.Source;
import com.zenvarex.lynkco.dialog.ConfirmDialog;
import com.zenvarex.lynkco.entity.BaseItem;
import com.zenvarex.lynkco.entity.LocalFileItem;
import com.zenvarex.lynkco.entity.OnlineFileItem;
import com.zenvarex.lynkco.util.FileUtil;
import com.zenvarex.lynkco.util.URLConstant;
import com.zenvarex.lynkco.util.GlideApp;
import com.zenvarex.lynkco.util.RxNet;
import com.zenvarex.lynkco.util.ShareUtil;
import com.zenvarex.lynkco.view.GestureListener;
import com.zenvarex.lynkco.view.TouchImageView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PhotoDetailActivity extends BaseActivity {

    /**
     * Intent keys shared by jump() and initData(); each extra must be written under the same key
     * it is read with.
     */
    private static final String EXTRA_FILES = "extra_files";
    private static final String EXTRA_SOURCE = "extra_source";
    private static final String EXTRA_POSITION = "extra_position";
    // Log tag
    private static final String TAG = PhotoDetailActivity.class.getSimpleName();

    /**
     * Result extra holding every item deleted while the viewer was open, so the caller can drop
     * them from its own list.
     */
    public static final String EXTRA_RESULT_DELETED_FILES = "result_extra_deleted_files";

    /**
     * -1 means no source was supplied; initData() stops early on it, and getNewImagePath() then
     * returns null.
     */
    private int mSource = -1;

    /**
     * Does nothing for a null or empty list, so the viewer is never opened with nothing to show.
     * The list is cast to Serializable, so the caller's List implementation must be serializable
     * (ArrayList is). Started with request code 0 so the caller receives the deleted-files result.
     */
    public static void jump(Activity activity, int source, int position, List<BaseItem> files) {
        if (files == null || files.isEmpty()) {
            return;
        }

        Intent intent = new Intent(activity, PhotoDetailActivity.class);
        intent.putExtra(EXTRA_SOURCE, source);
        intent.putExtra(EXTRA_POSITION, position);
        intent.putExtra(EXTRA_FILES, (Serializable) files);
        activity.startActivityForResult(intent, 0);
    }

    /**
     * Same as the Activity overload, but launched from the fragment so the result is delivered to
     * that fragment's onActivityResult.
     */
    public static void jump(Fragment fragment, int source, int position, List<BaseItem> files) {
        if (files == null || files.isEmpty()) {
            return;
        }

        Intent intent = new Intent(fragment.getContext(), PhotoDetailActivity.class);
        intent.putExtra(EXTRA_SOURCE, source);
        intent.putExtra(EXTRA_POSITION, position);
        intent.putExtra(EXTRA_FILES, (Serializable) files);
        fragment.startActivityForResult(intent, 0);
    }

    private TextView mTvCounter;

    private TouchImageView mIvPreview;

    private ImageView mIvImgDelete;

    private ImageView mIvImgPre;

    private ImageView mIvImgNext;

    private ImageView mIvImgShare;

    /**
     * -1 until initData() reads a valid position, and again after the last item is deleted; the
     * delete button checks this before acting.
     */
    private int mCurrentPosition = -1;

    private List<BaseItem> mFileList = null;

    /**
     * Collects items removed during this session; an ArrayList so it can be put directly into the
     * result intent as a Serializable extra.
     */
    private ArrayList<BaseItem> mDeletedFileList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_detail);

        mTvCounter = findViewById(R.id.tv_counter);
        mIvPreview = findViewById(R.id.iv_photo_preview);
        mIvImgDelete = findViewById(R.id.iv_img_delete);
        mIvImgPre = findViewById(R.id.iv_img_pre);
        mIvImgNext = findViewById(R.id.iv_img_next);
        mIvImgShare = findViewById(R.id.iv_img_share);

        mIvImgDelete.setOnClickListener(onClickListener);
        mIvImgPre.setOnClickListener(onClickListener);
        mIvImgNext.setOnClickListener(onClickListener);
        mIvImgShare.setOnClickListener(onClickListener);
        mIvPreview.setOnTouchListener(gestureListener);

        // Runs after the views are bound because it writes to the counter and the preview.
        initData();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Local sources keep the viewer alive when it stops; any other source returns the
        // deletions so far with RESULT_CANCELED and closes the screen.
        if(mSource == Source.LOCAL){
            return;
        }

        Intent intent = new Intent();
        intent.putExtra(EXTRA_RESULT_DELETED_FILES, mDeletedFileList);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Back always returns RESULT_OK with the deleted items, including when afterDeleteComplete()
     * calls it after the list empties.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_RESULT_DELETED_FILES, mDeletedFileList);
        setResult(RESULT_OK, intent);
        finish();
    }

    @SuppressLint("SetTextI18n")
    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            mFileList = (List<BaseItem>) intent.getSerializableExtra(EXTRA_FILES);
            mSource = intent.getIntExtra(EXTRA_SOURCE, -1);
            mCurrentPosition = intent.getIntExtra(EXTRA_POSITION, -1);

            // If any extra is missing, the counter and the preview are left untouched.
            if (mFileList == null || mSource == -1 || mCurrentPosition == -1) {
                return;
            }

            // The counter is one-based: position 2 in a list of 5 shows "3/5".
            mTvCounter.setText(String.format(Locale.getDefault(), "%d/%d", mCurrentPosition + 1, mFileList.size()));
            loadImage(getNewImagePath(mCurrentPosition));
        } else {
            mTvCounter.setText("");
        }
    }

    private String getNewImagePath(int position) {
        String path = null;
        
        // Online mode hides the previous, next and share buttons on every call. Because share is
        // hidden, its handler's cast to LocalFileItem is only reached for local items; swipes
        // still page through online items.
        if (mSource == Source.ONLINE) {
            mIvImgPre.setVisibility(View.GONE);
            mIvImgNext.setVisibility(View.GONE);
            mIvImgShare.setVisibility(View.GONE);

            OnlineFileItem item = (OnlineFileItem) mFileList.get(position);
            // Online items store a URL that is turned into a download address here; local items
            // already carry a file path.
            path = FileUtil.getDownloadURL(item.getUrl());
        } else if (mSource == Source.LOCAL) {
            path = ((LocalFileItem) mFileList.get(position)).getPath();
        }

        return path;
    }

    private void loadImage(String path) {
        // Skips loading when no path resolved, for example for an unknown source, so the previous
        // image stays on screen.
        if (TextUtils.isEmpty(path)) {
            return;
        }

        // A CustomTarget is used so the zoom can be reset before the new drawable is shown;
        // otherwise the new photo would open at the previous one's zoom. DiskCacheStrategy.ALL
        // caches both the original and the decoded data, so revisiting a page avoids another
        // download.
        GlideApp.with(this)
                .load(path)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(false)
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        mIvPreview.resetZoom();
                        mIvPreview.setImageDrawable(resource);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                    }

                    // Left empty so the last image stays on screen when Glide clears the request.
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
    }

    private View.OnClickListener onClickListener = (v ->{
        switch (v.getId()) {
            case R.id.iv_img_delete: {
                // Ignores the delete button once the list has been emptied or was never loaded.
                if (mCurrentPosition < 0) {
                    return;
                }

                showConfirmDialog();
                break;
            }
            case R.id.iv_img_pre: {
                showPrevious();
                break;
            }
            case R.id.iv_img_next: {
                showNext();
                break;
            }
            case R.id.iv_img_share: {
                if (mFileList != null && !mFileList.isEmpty() && mCurrentPosition != -1) {
                    ShareUtil.share(this, ((LocalFileItem) mFileList.get(mCurrentPosition)).getPath(), "");
                }
                break;
            }
            default:
                break;
        }
    });
    
    private GestureListener gestureListener = new GestureListener(getBaseContext()){
        @Override
        public boolean left() {
            // A left swipe turns to the next photo only when the preview's mLeftDragable flag is
            // false; otherwise the position is unchanged. The same rule holds for right swipes
            // with mRightDragable.
            if(!mIvPreview.mLeftDragable){
                showNext();
            }
            return super.left();
        }

        @Override
        public boolean right() {
            if(!mIvPreview.mRightDragable){
                showPrevious();
            }
            return super.right();
        }
    };

    public boolean showPrevious() {
        // Returns false, changing nothing, at index 0 or when there is no list.
        if (mFileList != null && !mFileList.isEmpty() && mCurrentPosition != 0) {
            mCurrentPosition--;

            BaseItem item = mFileList.get(mCurrentPosition);
            // Skips null entries backwards but stops at index 0 even if that entry is null.
            while (item == null) {
                if (mCurrentPosition == 0) {
                    break;
                }

                mCurrentPosition--;
                item = mFileList.get(mCurrentPosition);
            }

            loadImage(getNewImagePath(mCurrentPosition));
            mTvCounter.setText(String.format(Locale.getDefault(), "%d/%d", mCurrentPosition + 1, mFileList.size()));
        } else {
            return false;
        }

        return true;
    }

    public boolean showNext() {
        // Returns false at the last index. Null entries are skipped forward: with [A, null, C] at
        // index 0, the position goes to 1, then 2, C is loaded and the counter shows "3/3".
        if (mFileList != null && !mFileList.isEmpty() && mCurrentPosition != mFileList.size() - 1) {
            mCurrentPosition++;

            BaseItem item = mFileList.get(mCurrentPosition);
            while (item == null) {
                if (mCurrentPosition == mFileList.size() - 1) {
                    break;
                }

                mCurrentPosition++;
                item = mFileList.get(mCurrentPosition);
            }

            loadImage(getNewImagePath(mCurrentPosition));
            mTvCounter.setText(String.format(Locale.getDefault(), "%d/%d", mCurrentPosition + 1, mFileList.size()));
        } else {
            return false;
        }

        return true;
    }

    private ConfirmDialog confirmDialog = null;

    private void showConfirmDialog() {
        // The dialog is built once and reused. Its confirm listener reads mSource and
        // mCurrentPosition when it is clicked, so it always acts on the photo shown at that
        // moment.
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(this);
            confirmDialog.setTitle("提示");
            confirmDialog.setContent("确定要删除选中的文件吗？");

            confirmDialog.setConfirmListener(v -> {
                dismissConfirmDialog();
                if (mSource == Source.LOCAL) {
                    deleteLocalFile((LocalFileItem) mFileList.get(mCurrentPosition));
                } else if (mSource == Source.ONLINE) {
                    deleteOnLineFile((OnlineFileItem) mFileList.get(mCurrentPosition));
                }
            });
            confirmDialog.setCancelListener(v -> dismissConfirmDialog());
        }

        confirmDialog.show();
    }

    private void dismissConfirmDialog() {
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
    }

    private void deleteLocalFile(LocalFileItem item) {
        if (item == null) {
            return;
        }

        // The return value of delete() is not checked, so the item leaves the list whether or not
        // the file was removed.
        File file = new File(item.getPath());
        file.delete();
        afterDeleteComplete(item);
    }

    private void deleteOnLineFile(OnlineFileItem item) {
        // Sends the delete command with the item's URL. The response body is logged and mapped to
        // true whatever it contains. The request runs on the IO scheduler, and results come back
        // on the main thread because afterDeleteComplete() updates views.
        RxNet.getInstance().getService()
                .cmdSendWithStr(URLConstant.DELETE_FILE, item.getUrl())
                .map(body -> {
                    String result = body.string();
                    Log.e(TAG, "delete file: " + result);
                    return true;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(deleteOnlineFileObserver(item));
    }

    /**
     * The item is removed only on completion. On error it stays in the list and a toast says so.
     * The observer is registered through addToBag.
     */
    private DisposableObserver<Boolean> deleteOnlineFileObserver(OnlineFileItem item) {
        DisposableObserver<Boolean> observer = new DisposableObserver<Boolean>() {
            @Override
            public void onNext(@NonNull Boolean aBoolean) {

            }

            @Override
            public void onError(@NonNull Throwable e) {
                ToastUtils.show("操作失败");
            }

            @Override
            public void onComplete() {
                afterDeleteComplete(item);
            }
        };

        addToBag(observer);

        return observer;
    }

    @SuppressLint("SetTextI18n")
    private void afterDeleteComplete(BaseItem item) {
        // remove() matches by equals() and drops only the first match.
        mDeletedFileList.add(item);
        mFileList.remove(item);
        // Emptying the list shows "0/0" and closes through onBackPressed(), so the deletions are
        // returned with RESULT_OK.
        if (mFileList.isEmpty()) {
            mCurrentPosition = -1;
            mTvCounter.setText("0" + "/" + "0");
            onBackPressed();
        } else {
            int size = mFileList.size();
            // The index is clamped only when the last item was deleted: in a list of 3 at index 2,
            // the size drops to 2 and the index to 1, showing "2/2". Deleting from a middle index
            // keeps the index, so the following item slides into view.
            if (mCurrentPosition >= size) {
                mCurrentPosition = size - 1;
            }
            loadImage(getNewImagePath(mCurrentPosition));

            mTvCounter.setText(String.format(Locale.getDefault(), "%d/%d", mCurrentPosition + 1, mFileList.size()));
        }
    }
    
}
