/*
 * Video page of the album, backed by either local files or the device's online list, chosen by the
 * source passed at construction. The adapter is picked to match that source. Local files are
 * loaded into mDataByDate grouped by date, then flattened into mData with a header row before each
 * date's files. A tap opens the video in an external player, and a download tap hands the online
 * item to the DownloadService binder held by OnlineAlbumActivity.
 */
package com.zenvarex.lynkco.main;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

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

public class VideoListFragment extends BaseAlbumFragment {

    private static final String TAG = VideoListFragment.class.getSimpleName();

    /** For the system, which recreates the fragment with its saved arguments. */
    public VideoListFragment() {
    }

    /**
     * The source decides the adapter type and how taps are handled.
     */
    public VideoListFragment(int source) {
        super(source);
    }

    @Override
    protected BaseAlbumAdapter initAdapter() {
        // A source that is neither LOCAL nor ONLINE leaves the adapter null, and no click listener
        // is set.
        BaseAlbumAdapter adapter = null;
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

    @Override
    public void viewInit(View rootView) {
        super.viewInit(rootView);
    }

    @Override
    protected void loadLocalFile() {
        // The first argument is the same value fileType() returns for this page.
        FileUtil.loadLocalFile(FileType.VIDEO, FileUtil.VIDEO_DIR, mDataByDate);
    }

    @Override
    protected void parseLocalFile() {
        // Cleared first so a reparse does not duplicate rows. An empty map still notifies the
        // adapter, so old rows disappear.
        mData.clear();

        if (mDataByDate.isEmpty()) {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            return;
        }

        // Each date key adds one header followed by its files, in the map's iteration order. For
        // example, dates holding 3 and 2 videos give 7 rows.
        for (Map.Entry<String, List<BaseItem>> stringListEntry : mDataByDate.entrySet()) {
            LocalFileHeaderItem headerItem = new LocalFileHeaderItem(FileType.VIDEO,
                    stringListEntry.getKey());
            mData.add(headerItem);
            List<BaseItem> fileList = stringListEntry.getValue();
            mData.addAll(fileList);
        }

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected String downloadAction() {
        return DownloadService.ACTION_VIDEO_DOWNLOAD;
    }

    @Override
    public int fileType() {
        return FileType.VIDEO;
    }

    private OnFileItemClickListener onFileItemClickListener = new OnFileItemClickListener() {

        @Override
        public void onItemClick(int position) {
            // Stops a tap whose position is past the end of the list.
            if (mData == null || mData.size() <= position) return;

            Uri uri = null;
            if (mSourceType == Source.LOCAL) {
                LocalFileItem localFileItem = (LocalFileItem) mData.get(position);
                String path = localFileItem.getPath();
                // A content Uri is used so the player app can read the file. The read-permission
                // flag below grants it that access.
                uri = FileUtil.getContentUri(requireContext(), new File(path));
            } else if (mSourceType == Source.ONLINE) {
                OnlineFileItem onlineFileItem = (OnlineFileItem) mData.get(position);
                // Online videos are played from the download URL built from the item's URL, not
                // from a local copy.
                uri = Uri.parse(FileUtil.getDownloadURL(onlineFileItem.getUrl()));
                // Sets the activity's mWatingForResult flag before the player opens.
                if (getActivity() instanceof OnlineAlbumActivity) {
                    ((OnlineAlbumActivity) getActivity()).mWatingForResult = true;
                }
            }

            if (null == uri) return;
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "video/*");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(i);
        }

        @Override
        public void onItemLongClick(int position, boolean editMode) {
            // A long click only reports the edit-mode change to the listener set on the base
            // fragment.
            if (mOnModeChangedFromLongClickListener != null) {
                mOnModeChangedFromLongClickListener.onChanged(editMode);
            }
        }

        @Override
        public void onDownloadClick(int position) {
            if (mData == null || mData.size() <= position) return;
            // Downloads need OnlineAlbumActivity and its service binder. Without either, the tap
            // does nothing.
            if (getActivity() == null || !(getActivity() instanceof OnlineAlbumActivity)) return;
            DownloadService.MBinder binder = ((OnlineAlbumActivity) getActivity()).getBinder();
            if (binder == null) return;

            BaseItem item = mData.get(position);
            if (!(item instanceof OnlineFileItem)) return;
            OnlineFileItem onlineItem = (OnlineFileItem) item;
            // After the task is added, the row is redrawn so it reflects the new download.
            addNewDownloadTask(onlineItem, binder);
            if (mAdapter != null) {
                mAdapter.notifyItemChanged(position);
            }
        }
    };
}
