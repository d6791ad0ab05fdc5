/*
 * Shows online files in a RecyclerView list with a thumbnail, name, time, size and download state,
 * and lets the user select rows and start or control downloads. Rows and data come from the base
 * adapter's mData, mEditMode and mSelectedItemList. Binding stores each row's position as a view
 * tag. Shared listeners read that tag and either pass the event to onFileItemClickListener or
 * change the selection. Selection changes are reported through mOnSelectedItemNumChangeListsner as
 * a count, and the affected rows are rebound so their check marks match the selection.
 */
package com.zenvarex.lynkco.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zenvarex.lynkco.R;
import com.zenvarex.lynkco.entity.OnlineFileItem;
import com.zenvarex.lynkco.util.GlideApp;
import com.zenvarex.lynkco.util.OnlineFileState;
import com.zenvarex.lynkco.util.ParserUtil;

import java.util.Locale;

public class OnlineAlbumAdapter extends BaseAlbumAdapter<RecyclerView.ViewHolder> {
    private static final String TAG = OnlineAlbumAdapter.class.getSimpleName();

    /**
     * Taken from the parent in onCreateViewHolder, which RecyclerView always calls before binding
     * the new holder, so Glide in onBindViewHolder has a context.
     */
    private Context context;

    public OnlineAlbumAdapter(int fileType) {
        super(fileType);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_online_file, null, false);
        return new OnlineVideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from onCreateViewHolder, so the cast to OnlineVideoViewHolder holds.
        OnlineVideoViewHolder videoHolder = (OnlineVideoViewHolder) holder;
        OnlineFileItem item = (OnlineFileItem) mData.get(position);

        // The tag is rewritten on every bind, so the shared listeners below read the position this
        // view was last bound to and need no per-row listener objects.
        videoHolder.itemView.setTag(position);
        videoHolder.itemView.setOnClickListener(onItemClickListener);

        videoHolder.mRlThumb.setTag(position);
        videoHolder.mRlThumb.setOnClickListener(onSelectClickListener);
        videoHolder.mRlThumb.setOnLongClickListener(onSelectLongClickListener);

        videoHolder.mIvCtrl.setTag(position);
        videoHolder.mIvCtrl.setOnClickListener(onDownloadClickListener);

        // Views are recycled, so the check mark is set in every case; otherwise a reused view
        // could keep a mark from another position.
        if (mEditMode) {
            if (mSelectedItemList.contains(position)) {
                videoHolder.mIvSelected.setVisibility(View.VISIBLE);
            } else {
                videoHolder.mIvSelected.setVisibility(View.GONE);
            }
        } else {
            videoHolder.mIvSelected.setVisibility(View.GONE);
        }

        // The thumbnail address is derived from the item URL and cached on disk in both source and
        // transformed forms; the placeholder covers the image while loading so a recycled view
        // does not briefly show the old row's picture.
        GlideApp.with(context)
                .load(ParserUtil.getThumbPath(item.getUrl()))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(false)
                .placeholder(R.mipmap.img_thumb_placeholder)
                .into(videoHolder.mIvThumb);

        videoHolder.mTvName.setText(item.getName());
        videoHolder.mTvTime.setText(item.getTime());
        // Each branch sets both the progress container and the state text, because a recycled view
        // may still show another state's widgets.
        switch (item.getFileState()) {
            // not downloaded
            case OnlineFileState.UNDOWNLOAD:
                videoHolder.mRlDownloadProgressContainer.setVisibility(View.GONE);
                videoHolder.mPbDownloadProgress.setProgress(0);
                videoHolder.mTvDownloadProgress.setText("0%");

                videoHolder.mTvDownloadState.setVisibility(View.VISIBLE);
                videoHolder.mTvDownloadState.setText("未下载");

                videoHolder.mIvCtrl.setImageResource(R.mipmap.ic_file_download_n);
                break;

            // waiting for download
            case OnlineFileState.PREPARE_DOWNLOAD:
                videoHolder.mRlDownloadProgressContainer.setVisibility(View.GONE);
                videoHolder.mPbDownloadProgress.setProgress(0);
                videoHolder.mTvDownloadProgress.setText("0%");

                videoHolder.mTvDownloadState.setVisibility(View.VISIBLE);
                videoHolder.mTvDownloadState.setText("等待下载");

                videoHolder.mIvCtrl.setImageResource(R.mipmap.ic_file_download_cancel);
                break;

            // downloading
            case OnlineFileState.DOWNLOADING:
                videoHolder.mTvDownloadState.setVisibility(View.GONE);
                videoHolder.mTvDownloadState.setText("");

                videoHolder.mRlDownloadProgressContainer.setVisibility(View.VISIBLE);
                // The cast truncates, so a progress of 42.7 shows the bar at 42 and the text
                // "42%".
                videoHolder.mPbDownloadProgress.setProgress((int) item.getDownloadProgress());
                videoHolder.mTvDownloadProgress.setText((int) item.getDownloadProgress() +"%");

                videoHolder.mIvCtrl.setImageResource(R.mipmap.ic_file_download_cancel);
                break;

            // downloaded
            case OnlineFileState.DOWNLOADED:
                videoHolder.mRlDownloadProgressContainer.setVisibility(View.GONE);
                videoHolder.mPbDownloadProgress.setProgress(0);
                videoHolder.mTvDownloadProgress.setText("0%");

                videoHolder.mTvDownloadState.setVisibility(View.VISIBLE);
                videoHolder.mTvDownloadState.setText("已下载");

                videoHolder.mIvCtrl.setImageResource(R.mipmap.ic_file_downloaded);
                break;
        }

        // Divides twice by 1024; a size of 1572864 gives "1.50Mb", and the decimal separator
        // follows the default locale.
        videoHolder.mTvFileSize.setText(String.format(Locale.getDefault(), "%.2fMb", item.getSize() / 1024f / 1024f));
    }

    @Override
    public int getItemCount() {
        // Before any data is set, mData is null and the list shows no rows.
        return mData == null ? 0 : mData.size();
    }

    /**
     * Row taps are only forwarded; what happens on a tap is decided by the listener owner.
     */
    private View.OnClickListener onItemClickListener = (view) -> {
        int pos = (int) view.getTag();
        Log.e(TAG, "on item click: " + pos);
        if (null != onFileItemClickListener) {
            onFileItemClickListener.onItemClick(pos);
        }
    };

    /**
     * Thumbnail taps act only in edit mode, where they toggle the tapped position in the
     * selection, report the new count and rebind just that row.
     */
    private View.OnClickListener onSelectClickListener = (view) -> {
        if (!mEditMode) return;

        // pos stays boxed, so remove matches the position value; if it were an int, a List would
        // remove by index instead.
        Integer pos = (Integer) view.getTag();
        if (mSelectedItemList.contains(pos)) {
            mSelectedItemList.remove(pos);
        } else {
            mSelectedItemList.add(pos);
        }

        if (null != mOnSelectedItemNumChangeListsner) {
            mOnSelectedItemNumChangeListsner.onChanged(mSelectedItemList.size());
        }
        notifyItemChanged(pos);
    };

    /**
     * A long press is first passed to the listener, which may switch the adapter into edit mode;
     * if that happens, the pressed row becomes the first selected one.
     */
    private View.OnLongClickListener onSelectLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            int pos = (int) view.getTag();
            // The mode is saved before the listener runs, so the change can be detected afterward:
            // false before and true after means edit mode has just been entered.
            boolean isEdit = mEditMode;
            Log.e(TAG, "on long click: " + pos);
            if (null != onFileItemClickListener) {
                onFileItemClickListener.onItemLongClick(pos, mEditMode);
            }

            if (!isEdit && mEditMode) {
                mSelectedItemList.add(pos);
                if (null != mOnSelectedItemNumChangeListsner) {
                    mOnSelectedItemNumChangeListsner.onChanged(mSelectedItemList.size());
                }
                // All rows are rebound, not just this one, because entering edit mode changes how
                // every row looks.
                notifyDataSetChanged();
            }
            // Returning true consumes the long press, so the same gesture does not also fire the
            // thumbnail click listener.
            return true;
        }
    };

    private View.OnClickListener onDownloadClickListener = view -> {
        int pos = (int) view.getTag();
        Log.e(TAG, "on download click: " + pos);
        if (null != onFileItemClickListener) {
            onFileItemClickListener.onDownloadClick(pos);
        }
    };

    /**
     * Every row is rebound so check marks appear or disappear at once; leaving edit mode also
     * empties the selection and reports a count of 0.
     */
    @Override
    public void editMode(boolean edit) {
        super.editMode(edit);
        if (!edit) {
            mSelectedItemList.clear();
            if (mOnSelectedItemNumChangeListsner != null) {
                mOnSelectedItemNumChangeListsner.onChanged(mSelectedItemList.size());
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void selectAll() {
        super.selectAll();
        // Clears first so positions are never added twice, then adds every position from 0 to
        // size - 1.
        mSelectedItemList.clear();
        for (int i=0; i<mData.size(); i++) {
            mSelectedItemList.add(i);
        }
        notifyDataSetChanged();
        // The reported count equals mData.size(), for example 12 for a list of 12 rows.
        if (null != mOnSelectedItemNumChangeListsner) {
            mOnSelectedItemNumChangeListsner.onChanged(mSelectedItemList.size());
        }
    }

    /**
     * Empties the selection, rebinds every row to drop the check marks, and reports a count of 0;
     * edit mode is left unchanged.
     */
    @Override
    public void clearSelect() {
        super.clearSelect();
        mSelectedItemList.clear();
        notifyDataSetChanged();
        if (null != mOnSelectedItemNumChangeListsner) {
            mOnSelectedItemNumChangeListsner.onChanged(mSelectedItemList.size());
        }
    }

    /**
     * Looks up every child view once when the holder is created, so binding only sets values;
     * onBindViewHolder reads the private fields directly because this class is nested in the
     * adapter.
     */
    public static class OnlineVideoViewHolder extends RecyclerView.ViewHolder{

        private RelativeLayout mRlThumb;
        private ImageView mIvThumb;
        private ImageView mIvSelected;
        private TextView mTvName;
        private TextView mTvTime;

        private TextView mTvDownloadState;
        private RelativeLayout mRlDownloadProgressContainer;
        private ProgressBar mPbDownloadProgress;
        private TextView mTvDownloadProgress;

        private TextView mTvFileSize;

        private ImageView mIvCtrl;

        OnlineVideoViewHolder(View view){
            super(view);
            mRlThumb = view.findViewById(R.id.rl_online_file_thumb);
            mIvThumb = view.findViewById(R.id.iv_online_file_thumb);
            mIvSelected = view.findViewById(R.id.iv_online_file_check);
            mTvName = view.findViewById(R.id.tv_online_file_name);
            mTvTime = view.findViewById(R.id.tv_online_file_time);

            mTvDownloadState = view.findViewById(R.id.tv_online_file_download_state);
            mRlDownloadProgressContainer = view.findViewById(R.id.rl_online_file_download_container);
            mPbDownloadProgress = view.findViewById(R.id.pb_online_file_download_progress);
            mTvDownloadProgress = view.findViewById(R.id.tv_online_file_download_progress);

            mTvFileSize = view.findViewById(R.id.tv_online_file_size);
            mIvCtrl = view.findViewById(R.id.iv_online_file_state);
        }
    }
}
