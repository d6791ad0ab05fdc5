/*
 * Shows the EVIDEO video files either from local storage or from the connected device, chosen by
 * the sourceType given to the base class. initAdapter picks the matching adapter and attaches the
 * click listener. For local files, loadLocalFile fills mDataByDate, and parseLocalFile then
 * flattens it into mData with a header row before each date group. A tap opens the video in an
 * external player. A download tap queues the item through the DownloadService binder held by
 * OnlineAlbumActivity.
 */
package com.zenvarex.lynkco.main;

import android.content.Intent;
import android.net.Uri;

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

public class EVideoListFragment extends BaseAlbumFragment {

    /** For the system, which recreates the fragment with its saved arguments. */
    public EVideoListFragment() {
    }

    public EVideoListFragment(int sourceType) {
        super(sourceType);
    }

    private OnFileItemClickListener onFileItemClickListener = new OnFileItemClickListener() {
        @Override
        public void onItemClick(int position) {
            if (mData == null) return;
            // Stale positions are ignored; with three items, position 3 returns here.
            if (mData.size() <= position) return;

            Uri uri = null;
            // Local files are shared as a content URI, while online files are played straight from
            // their download URL. Any other source leaves uri null, and the method returns below.
            if (mSourceType == Source.LOCAL) {
                String path = ((LocalFileItem) mData.get(position)).getPath();
                File f = new File(path);
                uri = FileUtil.getContentUri(requireContext(), f);

            } else if (mSourceType == Source.ONLINE) {
                String url = ((OnlineFileItem) mData.get(position)).getUrl();
                uri = Uri.parse(FileUtil.getDownloadURL(url));
                // The flag on OnlineAlbumActivity is set before the player is launched.
                if (getActivity() instanceof OnlineAlbumActivity) {
                    ((OnlineAlbumActivity) getActivity()).mWatingForResult = true;
                }
            }
            if (uri == null) return;

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "video/*");
            // The read grant lets the external player open the local content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }

        @Override
        public void onItemLongClick(int position, boolean canExitCheckMode) {
            // A long click only passes canExitCheckMode to the listener set by the base class; any
            // mode change is left to that listener.
            if (mOnModeChangedFromLongClickListener != null) {
                mOnModeChangedFromLongClickListener.onChanged(canExitCheckMode);
            }
        }

        @Override
        public void onDownloadClick(int position) {
            if (mData == null || mData.size() <= position) return;

            if (getActivity() == null) return;
            // Downloads need OnlineAlbumActivity and its bound service binder. Without them, or
            // for a non-online item such as a header, the tap is ignored.
            if (!(getActivity() instanceof OnlineAlbumActivity)) return;

            DownloadService.MBinder mbinder = ((OnlineAlbumActivity) getActivity()).getBinder();
            if (mbinder == null) return;

            BaseItem baseItem = mData.get(position);
            if (!(baseItem instanceof OnlineFileItem)) return;
            OnlineFileItem item = (OnlineFileItem) baseItem;
            addNewDownloadTask(item, mbinder);
            // 更新视图
            if (mAdapter != null) {
                // Only this row is redrawn, so it can show its new download state.
                mAdapter.notifyItemChanged(position);
            }
        }
    };

    @Override
    protected BaseAlbumAdapter initAdapter() {
        BaseAlbumAdapter adapter = null;
        if (mSourceType == Source.LOCAL) {
            // FileType.EVIDEO is passed to the adapters, the local loader, the header rows and
            // fileType().
            adapter = new LocalAlbumAdapter(FileType.EVIDEO);
        } else if (mSourceType == Source.ONLINE) {
            adapter = new OnlineAlbumAdapter(FileType.EVIDEO);
        }

        // The adapter is null for any source other than LOCAL or ONLINE, and the listener is
        // attached only to an adapter that exists.
        if (adapter != null) {
            adapter.setOnFileItemClickListener(onFileItemClickListener);
        }

        return adapter;
    }

    @Override
    protected void loadLocalFile() {
        FileUtil.loadLocalFile(FileType.EVIDEO, FileUtil.EVIDEO_DIR, mDataByDate);
    }

    @Override
    protected void parseLocalFile() {
        // mData is cleared first so repeated calls do not duplicate rows. An empty map still
        // notifies the adapter so stale rows disappear.
        mData.clear();
        if (mDataByDate.isEmpty()) {
            if (mAdapter != null) mAdapter.notifyDataSetChanged();
            return;
        }

        // Header order follows the iteration order of mDataByDate. Each header is built from its
        // date key and is followed by that date's items.
        for (Map.Entry<String, List<BaseItem>> dateEntry : mDataByDate.entrySet()) {
            LocalFileHeaderItem header = new LocalFileHeaderItem(FileType.EVIDEO, dateEntry.getKey());
            mData.add(header);

            List<BaseItem> realList = dateEntry.getValue();
            mData.addAll(realList);
        }
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }

    @Override
    protected String downloadAction() {
        // Returns the DownloadService action for EVIDEO downloads.
        return DownloadService.ACTION_EVIDEO_DOWNLOAD;
    }

    @Override
    public int fileType() {
        return FileType.EVIDEO;
    }
}
