/*
 * Shows an album as a RecyclerView in one of two modes. Local files appear in a four-column grid
 * grouped by date, and online files appear in a vertical list. Subclasses supply the adapter, the
 * download broadcast action, the file type, and the loading of local files into mDataByDate;
 * parseLocalFile is then called to rebuild the shown rows. In online mode a local broadcast
 * receiver updates each item's download state, found by file name. Share, download and delete read
 * positions from the adapter's selected list and index into mData, so the two must stay in step.
 * Deletion runs through a confirm dialog and then a progress dialog.
 */
package com.zenvarex.lynkco.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.toast.ToastUtils;
import com.zenvarex.lynkco.R;
import com.zenvarex.lynkco.adapter.BaseAlbumAdapter;
import com.zenvarex.lynkco.dialog.ConfirmDialog;
import com.zenvarex.lynkco.dialog.ProgressDialog;
import com.zenvarex.lynkco.entity.BaseItem;
import com.zenvarex.lynkco.entity.ItemType;
import com.zenvarex.lynkco.entity.LocalFileItem;
import com.zenvarex.lynkco.entity.OnlineFileItem;
import com.zenvarex.lynkco.main.EVideoListFragment;
import com.zenvarex.lynkco.main.FileClearActivity;
import com.zenvarex.lynkco.main.OnlineAlbumActivity;
import com.zenvarex.lynkco.service.DownloadService;
import com.zenvarex.lynkco.util.FileType;
import com.zenvarex.lynkco.util.FileUtil;
import com.zenvarex.lynkco.util.OnlineFileState;
import com.zenvarex.lynkco.util.URLConstant;
import com.zenvarex.lynkco.util.RxNet;
import com.zenvarex.lynkco.util.ShareUtil;
import com.zenvarex.lynkco.view.OnModeChangedFromLongClickListener;
import com.zenvarex.lynkco.view.OnSelectedItemNumChangeListsner;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * @Description 抽象相册，需要在子类中创建实际相册布局fragment
 */
public abstract class BaseAlbumFragment extends BaseFragment {
    /**
     * Tag for the log lines written by the delete paths.
     */
    private static final String TAG = BaseAlbumFragment.class.getSimpleName();

    /**
     * Created in viewInit through initAdapter and null until then, which is why every public
     * action checks it first.
     */
    protected BaseAlbumAdapter mAdapter = null;

    /**
     * Flat list behind the adapter; selected positions from the adapter index straight into it, so
     * changes here must be followed by a notify call.
     */
    protected List<BaseItem> mData = new ArrayList<>();

    private RecyclerView mRvAlbumList;
    /**
     * Handed to the adapter in viewInit, so it must be set before the view is created; it is also
     * called after online deletes with the remaining selection count.
     */
    private OnSelectedItemNumChangeListsner mOnSelectedItemNumChangeListsner;
    /**
     * Built on first use and then reused for every later delete request.
     */
    private ConfirmDialog confirmDialog = null;
    private ProgressDialog progressDialog = null;

    /**
     * Either Source.LOCAL or Source.ONLINE; it picks the layout manager, the refresh done on
     * resume, whether the receiver is registered and which delete path runs.
     */
    protected int mSourceType;

    /**
     * Keys sort in descending string order, so the greatest date string comes first. Each value
     * holds one group: that day's files (the header rows are added in parseLocalFile).
     */
    protected Map<String, List<BaseItem>> mDataByDate = new TreeMap<>((o1, o2) -> o2.compareTo(o1));
    protected OnModeChangedFromLongClickListener mOnModeChangedFromLongClickListener = null;

    /**
     * The two values mSourceType can take.
     */
    public interface Source {
        int LOCAL = 0;
        int ONLINE = 1;
    }

    /**
     * For the system, which recreates a fragment through this constructor with its saved
     * arguments; onCreate reads the source type back from them.
     */
    public BaseAlbumFragment() {
    }

    /**
     * Besides setting the field, stores the type under "source_type" so onCreate can restore it
     * after the fragment is recreated through the empty constructor.
     */
    public BaseAlbumFragment(int type) {
        mSourceType = type;
        Bundle args = new Bundle();
        args.putInt("source_type", type);
        setArguments(args);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws IllegalStateException when no arguments were set, so a fragment
        // made with the empty constructor needs arguments supplied before onCreate.
        mSourceType = requireArguments().getInt("source_type");
    }

    /**
     * A null list keeps the current rows but still redraws them.
     */
    public void setData(List<BaseItem> list) {
        if (null != list) {
            mData.clear();
            mData.addAll(list);
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void setOnSelectedItemNumChangeListsner(OnSelectedItemNumChangeListsner listsner) {
        mOnSelectedItemNumChangeListsner = listsner;
    }

    public void setOnModeChangedFromLongClick(OnModeChangedFromLongClickListener l) {
        mOnModeChangedFromLongClickListener = l;
    }

    @Override
    public void viewInit(View view) {
        mRvAlbumList = view.findViewById(R.id.rv_album_list);
        // With no item animator, the frequent notifyItemChanged calls from download progress
        // redraw rows in place without change animations.
        mRvAlbumList.setItemAnimator(null);

        // The subclass decides the adapter; if it returns null, the list is given no adapter and
        // the span lookup falls back to one column per item.
        mAdapter = initAdapter();
        if(null != mAdapter) {
            mAdapter.setOnSelectedItemNumChangeListsner(mOnSelectedItemNumChangeListsner);
            mAdapter.setData(mData);
        }
        mRvAlbumList.setAdapter(mAdapter);

        if (mSourceType == Source.LOCAL) {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 4);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // 根据item类型动态调整占有的列数
                    RecyclerView.Adapter adapter = mRvAlbumList.getAdapter();
                    if(adapter == null) {
                        return 1;
                    }
                    // Any row that is not ItemType.DATA, such as a date header, fills all four
                    // columns. Example: a header followed by six files lays out as the header row,
                    // a row of four and a row of two.
                    return (mRvAlbumList.getAdapter().getItemViewType(position) != ItemType.DATA) ? 4 : 1;
                }
            });
            mRvAlbumList.setLayoutManager(gridLayoutManager);

        } else if (mSourceType == Source.ONLINE) {
            mRvAlbumList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
            // Registered only for online lists; onDestroyView unregisters it under the same check,
            // tying the receiver to the view's lifetime.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(downloadStateBroadcastReceiver, new IntentFilter(downloadAction()));
        }
    }

    @Override
    public int viewId() {
        return R.layout.fragment_base_album;
    }

    protected abstract BaseAlbumAdapter initAdapter();

    @Override
    public void onResume() {
        super.onResume();
        if (mSourceType == Source.ONLINE) {
            // 在线文件不需要重新赋值
            if (mAdapter != null) {
                // Online items keep their current state, so a redraw is enough.
                mAdapter.notifyDataSetChanged();
            }
        } else if (mSourceType == Source.LOCAL) {
            // Clearing first makes each resume rebuild the date groups from scratch instead of
            // adding files to the old groups.
            mDataByDate.clear();
            // 重新加载本地文件
            loadLocalFile();

            parseLocalFile();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mSourceType == Source.ONLINE) {
            // Matches the registration in viewInit for online lists.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(downloadStateBroadcastReceiver);
        }
    }

    /**
     * Action string the download receiver filters on; it must match what the download service
     * broadcasts for this album.
     */
    protected abstract String downloadAction();

    /**
     * Fills mDataByDate; onResume calls it right after clearing the map.
     */
    protected abstract void loadLocalFile();

    /**
     * Called every time mDataByDate has changed (on resume and after each delete), so it rebuilds
     * the shown rows from the map.
     */
    protected abstract void parseLocalFile();

    private BroadcastReceiver downloadStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            // A missing state gives -1 and a missing progress gives -1, and neither matches any
            // case below.
            int state = intent.getIntExtra(DownloadService.EXTRA_DOWNLOAD_STATE, -1);
            String fileName = intent.getStringExtra(DownloadService.EXTRA_FILE_NAME);
            float progress = intent.getFloatExtra(DownloadService.EXTRA_DOWNLOAD_PROGRESS, -1);

            // Without a name no row can be matched.
            if (TextUtils.isEmpty(fileName)) {
                return;
            }
            // Finds the first row whose name matches; updates for files not in this list are
            // dropped.
            int pos = findFileIndex(fileName);
            if (pos < 0) {
                return;
            }

            // 下载状态：0 排队中，1 下载中，2 下载完成，3/4 结束或出错
            switch (state) {
                // A task that has just started shows as downloading with its progress reset to 0.
                case DownloadService.DownloadState.START :
                    ((OnlineFileItem) mData.get(pos)).setFileState(OnlineFileState.DOWNLOADING);
                    ((OnlineFileItem) mData.get(pos)).setDownloadProgress(0);
                    break;
                case DownloadService.DownloadState.DOWNLOADING :
                    ((OnlineFileItem) mData.get(pos)).setFileState(OnlineFileState.DOWNLOADING);
                    ((OnlineFileItem) mData.get(pos)).setDownloadProgress(progress);
                    break;
                case DownloadService.DownloadState.COMPLETE :
                    ((OnlineFileItem) mData.get(pos)).setFileState(OnlineFileState.DOWNLOADED);
                    ((OnlineFileItem) mData.get(pos)).setDownloadProgress(100);
                    break;
                case DownloadService.DownloadState.ERROR :
                case DownloadService.DownloadState.CANCEL :
                    ((OnlineFileItem) mData.get(pos)).setFileState(OnlineFileState.UNDOWNLOAD);
                    ((OnlineFileItem) mData.get(pos)).setDownloadProgress(0);
                    break;
                    default:
                        break;
            }

            // Only the affected row is rebound.
            if (mAdapter != null) {
                mAdapter.notifyItemChanged(pos);
            }
        }
    };

    /**
     * 文件类型，1为图片，其他为视频
     * @return
     */
    public abstract int fileType();

    /**
     * 添加新的下载任务
     * @param item
     */
    protected void addNewDownloadTask(OnlineFileItem item, DownloadService.MBinder binder) {
        // Works as a toggle. UNDOWNLOAD queues a task and moves to PREPARE_DOWNLOAD;
        // PREPARE_DOWNLOAD or DOWNLOADING removes the task and goes back to UNDOWNLOAD. Any other
        // state, such as DOWNLOADED, is left as it is, so calling this twice on an idle item
        // starts and then cancels it.
        int state = item.getFileState();
        switch (state) {
            case OnlineFileState.UNDOWNLOAD:
                // The name and file type passed here are the same values removeDownloadTask uses
                // to find the task again.
                binder.addDownloadTask(FileUtil.getDownloadURL(item.getUrl()), item.getName(), item.getFileType());
                item.setFileState(OnlineFileState.PREPARE_DOWNLOAD);
                break;
            case OnlineFileState.PREPARE_DOWNLOAD:
            case OnlineFileState.DOWNLOADING:
                binder.removeDownloadTask(item.getName(), item.getFileType());
                item.setFileState(OnlineFileState.UNDOWNLOAD);
                break;
            default:
                break;
        }
    }

    /**
     * 进入编辑模式，主要用于item View的显示效果
     */
    public void editMode(boolean isEdit) {
        if(null != mAdapter) {
            mAdapter.editMode(isEdit);
        }
    }

    public void selectAll() {
        if (null != mAdapter) {
            mAdapter.selectAll();
        }
    }

    public void clearSelect() {
        if (null != mAdapter) {
            mAdapter.clearSelect();
        }
    }

    public void shareFile() {
        // Sharing covers local files only; online lists ignore the request.
        if(mSourceType == Source.ONLINE) {
            return;
        }
        if(null == mAdapter) {
            return;
        }
        List<Integer> fileList = mAdapter.getSelectedItemList();
        if(null != fileList && !fileList.isEmpty()) {
            // All selected photos are shared together in one call as a list of paths.
            if (fileType() == FileType.PHOTO) {
                List<String> shareList = new ArrayList<>();
                for (Integer pos : fileList) {
                    shareList.add(((LocalFileItem) mData.get(pos)).getPath());
                }
                ShareUtil.share(getActivity(), shareList, "");

            } else {
                // 视频
                // 如果多选直接返回，不进行分享
                if(fileList.size() > 1) {
                    ToastUtils.show("一次只能分享一个视频文件");
                    return;
                }

                // At this point exactly one video is selected.
                int pos = fileList.get(0);
                LocalFileItem item = (LocalFileItem) mData.get(pos);
                ShareUtil.share(getActivity(), item.getPath(), "");
            }
        }
    }

    public void downloadFile() {
        if(null == mAdapter) {
            return;
        }
        // The host must be an OnlineAlbumActivity, otherwise the cast throws; when that activity
        // has no binder yet, nothing happens.
        DownloadService.MBinder binder = ((OnlineAlbumActivity)getActivity()).getBinder();
        if(null == binder) {
            return;
        }

        List<Integer> fileList = mAdapter.getSelectedItemList();
        if(null != fileList && !fileList.isEmpty()) {
            // Each selected item is toggled on its own, so a selection that mixes idle and queued
            // items starts some downloads and cancels others.
            for (Integer pos : fileList) {
                OnlineFileItem fileItem = (OnlineFileItem) mData.get(pos);
                addNewDownloadTask(fileItem, binder);
            }
            // A full redraw, since any number of rows may have changed state.
            mAdapter.notifyDataSetChanged();
        }
    }

    public void deleteFile() {
        if(null == mAdapter) {
            return;
        }
        List<Integer> fileList = mAdapter.getSelectedItemList();
        if (null != fileList && !fileList.isEmpty()) {

            if (mSourceType == Source.ONLINE) {
                // Items in an EVideoListFragment cannot be deleted; the user gets a toast and no
                // dialog.
                if (this instanceof EVideoListFragment) {
                    ToastUtils.show("删除失败，此文件受保护");
                    return;
                }

                showConfirmDialog(fileList);

            } else if (mSourceType == Source.LOCAL) {
                showConfirmDialog(fileList);
            }
        } else {
            ToastUtils.show("未选择文件");
        }
    }

    /**
     * Removes the given items from memory only, touching neither disk nor server. For local lists
     * the group key comes from the first item's date, so every item passed in must belong to that
     * same date.
     */
    public void deleteFile(List<BaseItem> fileList) {
        if (null != fileList && !fileList.isEmpty()) {

            if (mSourceType == Source.ONLINE) {
                mData.removeAll(fileList);
                if (null != mAdapter) {
                    mAdapter.notifyDataSetChanged();
                }

            } else if (mSourceType == Source.LOCAL) {
                // 依据第一个item来取对应的key，这样才能从map中取到正确的值并删除
                String date = FileUtil.parseDateFromUnixTimeStamp(((LocalFileItem)fileList.get(0)).getTime());
                // Nothing is done when the date has no group or the group is empty.
                if (mDataByDate.get(date) == null || mDataByDate.get(date).isEmpty()) {
                    return;
                }

                mDataByDate.get(date).removeAll(fileList);
                // 该日期已没有文件，所以要连同标题栏去掉
                if (mDataByDate.get(date).isEmpty()) {
                    // Once a date's group is empty it is removed from the map, so parseLocalFile
                    // will not rebuild its header.
                    mDataByDate.get(date).clear();
                    mDataByDate.remove(date);
                }

                parseLocalFile();
            }
        }
    }

    private void showConfirmDialog(List<Integer> fileIndexs) {

        // The dialog and its listeners are built once on the first call and reused after that.
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(getContext());
            confirmDialog.setTitle("提示");
            confirmDialog.setContent("确定要删除选中的文件吗？");
            confirmDialog.setConfirmListener(v -> {
                // The confirm dialog is closed before deletion starts, so the progress dialog is
                // not stacked on top of it.
                dismissConfirmDialog();

                if (mSourceType == Source.ONLINE) {
                    deleteOnlineFile(fileIndexs);

                } else if (mSourceType == Source.LOCAL) {
                    deleteLocalFile(fileIndexs);
                }
            });

            confirmDialog.setCancelListener(v -> {
                dismissConfirmDialog();
            });
        }
        confirmDialog.show();
    }

    private void dismissConfirmDialog() {
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
    }

    /**
     * Created on first use, then reused.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setTitle("正在删除");
        }

        progressDialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Builds one delete request per selected index. concat subscribes to them one after another,
     * so each request starts only when the previous one has completed. The first error ends the
     * chain, and any later requests are never sent.
     */
    private void deleteOnlineFile(List<Integer> fileIndexs) {
        showProgressDialog();

        List<Observable<Boolean>> observables = new ArrayList<>();
        for (int i = 0; i < fileIndexs.size(); i++) {
            int index = fileIndexs.get(i);
            OnlineFileItem item = (OnlineFileItem) mData.get(index);
            // Sends the DELETE_FILE command with the item's URL.
            Observable<Boolean> observable = RxNet.getInstance().getService().cmdSendWithStr(URLConstant.DELETE_FILE, item.getUrl())
                    .map(responseBody -> {
                        // The response body is read and logged; any response that arrives counts
                        // as a successful delete.
                        String result = responseBody.string();
                        Log.e(TAG, "delete file: " + result);
                        return true;
                    }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

                    .doOnComplete(new DeleteCompleteAction(item, index, i == fileIndexs.size() - 1))
                    .doOnError(new DeleteErrorConsumer(item));

            observables.add(observable);
        }

        // The subscriber callbacks are empty because all the work happens in doOnComplete and
        // doOnError. The error callback keeps a failure from reaching RxJava's global error
        // handler.
        addToBag(
                Observable.concat(observables)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                b -> {
                                },
                                throwable -> {
                                })
        );
    }

    /**
     * Runs when a request fails. It closes the progress dialog, redraws and reports how many items
     * are still selected; items deleted before the failure stay removed.
     */
    private class DeleteErrorConsumer implements Consumer<Throwable> {
        OnlineFileItem data;

        DeleteErrorConsumer(OnlineFileItem data) {
            this.data = data;
        }

        @Override
        public void accept(Throwable throwable) throws Exception {
            Log.e(TAG, "delete file: " + data.getName() + " catch an exception : " + throwable);
            dismissProgressDialog();
            mAdapter.notifyDataSetChanged();
            if (mOnSelectedItemNumChangeListsner != null) {
                mOnSelectedItemNumChangeListsner.onChanged(mAdapter.getSelectedItemList().size());
            }
        }
    }

    private class DeleteCompleteAction implements Action {
        OnlineFileItem data;
        /**
         * Because this is an Integer, the call at remove(pos) resolves to List.remove(Object).
         * That removes the first selected entry equal to pos, not the entry at index pos: selected
         * [5, 2] with pos 2 becomes [5].
         */
        private Integer pos;
        private boolean isLast = false;

        DeleteCompleteAction(OnlineFileItem data, int pos, boolean isLast) {
            this.data = data;
            this.pos = pos;
            this.isLast = isLast;
        }

        @Override
        public void run() throws Exception {
            Log.e(TAG, "delete file: " + data.getName() + " complete");
            // Removal is by object because earlier completions have already shifted the indices in
            // mData.
            mData.remove(data);
            mAdapter.getSelectedItemList().remove(pos);

            // Only the last request closes the dialog and refreshes the list; if an earlier
            // request fails, DeleteErrorConsumer does this instead.
            if (isLast) {
                dismissProgressDialog();
                mAdapter.notifyDataSetChanged();
                if (mOnSelectedItemNumChangeListsner != null) {
                    mOnSelectedItemNumChangeListsner.onChanged(mAdapter.getSelectedItemList().size());
                }
            }
        }
    }

    private void deleteLocalFile(List<Integer> fileIndexs) {
        showProgressDialog();
        for (Integer index : fileIndexs) {
            BaseItem item = mData.get(index);
            // 标题不进行删除
            if(item.getItemType() == ItemType.HEADER) {
                continue;
            }

            LocalFileItem fileItem = (LocalFileItem)item;
            // The item's date string is the key of its group in mDataByDate.
            String date = FileUtil.parseDateFromUnixTimeStamp(fileItem.getTime());
            File file = new File(fileItem.getPath());
            file.delete();

            if(mDataByDate.containsKey(date) && mDataByDate.get(date) != null) {
                mDataByDate.get(date).remove(item);
                // 该日期已没有文件，所以要连同标题栏去掉
                if (mDataByDate.get(date).isEmpty()) {
                    mDataByDate.get(date).clear();
                    mDataByDate.remove(date);
                }
            }
        }

        // Every selected position is stale once the rows are rebuilt, so the selection is cleared
        // before parseLocalFile runs.
        mAdapter.getSelectedItemList().clear();
        parseLocalFile();
        dismissProgressDialog();

        // When hosted by FileClearActivity, that activity is told the delete has finished.
        if (getActivity() instanceof FileClearActivity) {
            ((FileClearActivity)getActivity()).onDeleteComplete();
        }
    }

    /**
     * Linear search by name that casts every row to OnlineFileItem, so it is meant for online
     * lists only. It returns -1 when the list is empty or no row matches.
     */
    private int findFileIndex(String name) {
        if (null == mData || mData.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < mData.size(); i++) {
            if (name.equals(((OnlineFileItem) mData.get(i)).getName())) {
                return i;
            }
        }
        return -1;
    }
}
