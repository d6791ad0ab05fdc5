/*
 * Photo album list that plugs into BaseAlbumFragment's shared list, load and download machinery.
 * It picks a local or online adapter and loads local photos grouped by date into mDataByDate. It
 * then flattens that map into mData, with a header item before each day's photos. Item clicks open
 * PhotoDetailActivity: for local photos with just that day's list, for online ones with the whole
 * list. The download button queues an online file through the hosting activity's download service
 * binder.
 */
package com.zenvarex.lynkco.main;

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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Photo album list. sourceType 0 lists local files and 1 lists online files. The type passed to
 * the adapters, the loader and the headers is the same value fileType() returns.
 */
public class PictureListFragment extends BaseAlbumFragment {

    /** For the system, which recreates the fragment with its saved arguments. */
    public PictureListFragment() {
    }

    public PictureListFragment(int sourceType) {
        super(sourceType);
    }

    @Override
    protected BaseAlbumAdapter initAdapter() {
        BaseAlbumAdapter adapter = null;
        if(mSourceType == Source.LOCAL){
            adapter = new LocalAlbumAdapter(FileType.PHOTO);
        }else if(mSourceType == Source.ONLINE){
            adapter = new OnlineAlbumAdapter(FileType.PHOTO);
        }

        if(adapter != null){
            adapter.setOnFileItemClickListener(onFileItemClickListener);
        }

        return adapter;
    }

    @Override
    public void viewInit(View view) {
        super.viewInit(view);
    }

    @Override
    protected void loadLocalFile() {
        FileUtil.loadLocalFile(FileType.PHOTO, FileUtil.PHOTO_DIR, mDataByDate);
    }

    @Override
    protected void parseLocalFile() {
        // mData is cleared first so a reload never duplicates rows. With no local photos the
        // adapter is still notified, which empties the visible list.
        mData.clear();
        if (mDataByDate.isEmpty()) {
            if(mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            return;
        }

        // Rows appear in the map's iteration order: each date key becomes a header followed by
        // that day's items, for example [header D1, a, b, header D2, c].
        for (Map.Entry<String, List<BaseItem>> entry : mDataByDate.entrySet()) {
            LocalFileHeaderItem item = new LocalFileHeaderItem(FileType.PHOTO, entry.getKey());
            mData.add(item);

            List<BaseItem> list = entry.getValue();
            mData.addAll(list);
        }

        if(mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private OnFileItemClickListener onFileItemClickListener  = new OnFileItemClickListener() {
        @Override
        public void onItemClick(int pos) {
            List<BaseItem> list = new ArrayList<>();
            if(mSourceType == Source.LOCAL) {
                LocalFileItem item = (LocalFileItem) mData.get(pos);
                if (item == null) {
                    return;
                }

                // The tapped item's date finds its day group, and the position is recomputed
                // inside that group. With [header D1, a, b, header D2, c], tapping c at pos 4
                // sends list [c] with pos 0.
                String date = FileUtil.parseDateFromUnixTimeStamp(item.getTime());
                List<BaseItem> dayItems = mDataByDate.get(date);
                if (dayItems == null || dayItems.isEmpty()) {
                    return;
                }

                pos = dayItems.indexOf(item);
                list.addAll(dayItems);

                // Launched from the parent fragment so the deletion result returns there.
                PhotoDetailActivity.jump(getParentFragment(), mSourceType, pos, list);
            }else if(mSourceType == Source.ONLINE){
                // Online mode passes the whole mData list and keeps the adapter position
                // unchanged.
                list.addAll(mData);

                // The flag is set on the host before launching, so the host can tell that a viewer
                // result is pending.
                if (getActivity() instanceof OnlineAlbumActivity) {
                    ((OnlineAlbumActivity) getActivity()).mWatingForResult = true;
                }

                PhotoDetailActivity.jump(getActivity(), mSourceType, pos, list);
            }
        }

        @Override
        public void onItemLongClick(int pos, boolean editMode) {
            if (mOnModeChangedFromLongClickListener != null) {
                mOnModeChangedFromLongClickListener.onChanged(editMode);
            }
        }

        @Override
        public void onDownloadClick(int pos) {
            // Each guard returns quietly: position out of range, a host that is not
            // OnlineAlbumActivity, no bound download service, or a row that is not an online file.
            if(mData == null || mData.size() <= pos){
                return;
            }

            if(getActivity() == null || !(getActivity() instanceof OnlineAlbumActivity)){
                return;
            }

            DownloadService.MBinder binder = ((OnlineAlbumActivity)getActivity()).getBinder();
            if(binder == null){
                return;
            }

            BaseItem item = mData.get(pos);
            if(!(item instanceof OnlineFileItem)){
                return;
            }

            OnlineFileItem fileItem = (OnlineFileItem) item;
            addNewDownloadTask(fileItem, binder);

            if(mAdapter != null){
                // The row is refreshed so it can redraw after the task is queued.
                mAdapter.notifyItemChanged(pos);
            }
        }
    };

    @Override
    protected String downloadAction() {
        return DownloadService.ACTION_PHOTO_DOWNLOAD;
    }

    @Override
    public int fileType() {
        return FileType.PHOTO;
    }

}
