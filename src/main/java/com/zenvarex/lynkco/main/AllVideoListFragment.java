/*
 * Lists videos from local storage or from an online source, depending on the source type passed at
 * construction. loadLocalFile fills mDataByDate from two video directories. parseLocalFile
 * flattens that map into mData, putting a header row before each date's files, and the adapter
 * shows mData. Item clicks open the video in another app through an ACTION_VIEW intent. Download
 * clicks hand an online item to the download service binder held by OnlineAlbumActivity.
 */
package com.zenvarex.lynkco.main;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvarex.lynkco.adapter.BaseAlbumAdapter;
import com.zenvarex.lynkco.adapter.LocalAlbumAdapter;
import com.zenvarex.lynkco.adapter.OnlineAlbumAdapter;
import com.zenvarex.lynkco.base.BaseAlbumFragment;
import com.zenvarex.lynkco.entity.BaseItem;
import com.zenvarex.lynkco.entity.LocalFileHeaderItem;
import com.zenvarex.lynkco.entity.LocalFileItem;
import com.zenvarex.lynkco.entity.OnlineFileItem;
import com.zenvarex.lynkco.service.DownloadService;
import com.zenvarex.lynkco.util.FileType;
import com.zenvarex.lynkco.util.FileUtil;
import com.zenvarex.lynkco.view.OnFileItemClickListener;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * description : 全部视频列表Fragment
 */
public class AllVideoListFragment extends BaseAlbumFragment {

    private static final String TAG = AllVideoListFragment.class.getSimpleName();

    /** For the system, which recreates the fragment with its saved arguments. */
    public AllVideoListFragment() {
    }

    public AllVideoListFragment(int sourceType) {
        super(sourceType);
    }

    @Override
    protected BaseAlbumAdapter initAdapter() {
        // Stays null for any source type other than LOCAL or ONLINE, and is then returned without
        // a listener.
        BaseAlbumAdapter<RecyclerView.ViewHolder> adapter = null;
        // 0: 本地文件, 1: 在线文件
        if (mSourceType == Source.LOCAL) {
            adapter = new LocalAlbumAdapter(FileType.VIDEO);
        } else if (mSourceType == Source.ONLINE) {
            adapter = new OnlineAlbumAdapter(FileType.VIDEO);
        }
        if (adapter != null) {
            adapter.setOnFileItemClickListener(onFileItemClickListener);
        }
        return adapter;
    }

    private OnFileItemClickListener onFileItemClickListener = new OnFileItemClickListener() {
        @Override
        public void onItemClick(int position) {
            // Ignores positions that are no longer inside mData, for example after the list has
            // shrunk.
            if (mData == null || mData.size() <= position) {
                return;
            }
            Uri uri = null;
            if (mSourceType == Source.LOCAL) {
                // The cast requires the row at this position to be a LocalFileItem.
                String path = ((LocalFileItem)mData.get(position)).getPath();
                // getContentUri builds a content URI for the file. The read-permission flag below
                // grants that URI to the app that opens it.
                uri = FileUtil.getContentUri(requireContext(), new File(path));
            } else if (mSourceType == Source.ONLINE) {
                // 在线视频播放地址
                uri = Uri.parse(FileUtil.getDownloadURL(((OnlineFileItem)mData.get(position)).getUrl()));
            }

            if (uri == null) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "video/*");
            // Without this flag the receiving app could not read a content URI that belongs to
            // this app.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }

        @Override
        public void onItemLongClick(int position, boolean isEditMode) {
            // Passes the edit-mode flag reported by the adapter on to the registered listener, if
            // there is one.
            if (mOnModeChangedFromLongClickListener != null) {
                mOnModeChangedFromLongClickListener.onChanged(isEditMode);
            }
        }

        @Override
        public void onDownloadClick(int position) {
            // Any failed check just ignores the click.
            if (mData == null || mData.size() <= position) return;
            // The download binder comes from OnlineAlbumActivity, so download clicks work only
            // when the fragment is hosted there.
            if (getActivity() == null || !(getActivity() instanceof OnlineAlbumActivity)) return;
            DownloadService.MBinder binder = ((OnlineAlbumActivity)getActivity()).getBinder();
            if (binder == null) return;
            BaseItem baseItem = mData.get(position);
            // Rows that are not OnlineFileItem, such as local files, are ignored.
            if (!(baseItem instanceof OnlineFileItem)) return;
            OnlineFileItem onlineFileItem = (OnlineFileItem) baseItem;
            addNewDownloadTask(onlineFileItem, binder);
            if (mAdapter != null) {
                // Redraws only this row once the task has been added.
                mAdapter.notifyItemChanged(position);
            }
        }
    };

    @Override
    public void viewInit(View view) {
        super.viewInit(view);
    }

    @Override
    protected void loadLocalFile() {
        // Both directories are merged into the same date map, tagged with FileType.VIDEO to match
        // fileType().
        FileUtil.loadLocalFile(FileType.VIDEO, FileUtil.VIDEO_DIR , mDataByDate);
        FileUtil.loadLocalFile(FileType.VIDEO, FileUtil.EVIDEO_DIR, mDataByDate);
    }

    @Override
    protected void parseLocalFile() {
        // Clears first so that repeated calls rebuild the list instead of adding duplicate rows.
        mData.clear();
        // The adapter is still notified so that an empty map clears rows already on screen.
        if (mDataByDate.isEmpty()) {
            if (mAdapter != null)
                mAdapter.notifyDataSetChanged();
            return;
        }
        // 每个日期先加一个头部，再加该日期下的文件
        for (Map.Entry<String , List<BaseItem>> entry : mDataByDate.entrySet()) {
            LocalFileHeaderItem header = new LocalFileHeaderItem(FileType.VIDEO, entry.getKey());
            mData.add(header);
            List<BaseItem> itemList = entry.getValue();
            mData.addAll(itemList);
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected String downloadAction() {
        return DownloadService.ACTION_VIDEO_DOWNLOAD;
    }

    /**
     * This matches the value passed to loadLocalFile and to both adapters.
     */
    @Override
    public int fileType() {
        return FileType.VIDEO;
    }
}
