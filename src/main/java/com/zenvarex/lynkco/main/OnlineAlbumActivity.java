/*
 * Lists the files on a remote device in three swipeable pages (normal video, photos, emergency
 * video) and lets the user select, download or delete them. On create it builds the three
 * fragments and gives them to a ViewPager2 adapter. It then binds DownloadService and sends a
 * work-mode command followed by a file-list request. The parsed list is split by path and
 * attribute, sorted by time and handed to the fragments by fixed index. Edit-mode flags are shared
 * between edit-icon clicks, fragment long-click callbacks and page changes. The screen finishes
 * itself when stopped unless mWatingForResult is set.
 */
package com.zenvarex.lynkco.main;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.hjq.toast.ToastUtils;
import com.zenvarex.lynkco.R;
import com.zenvarex.lynkco.base.BaseActivity;
import com.zenvarex.lynkco.base.BaseAlbumFragment;
import com.zenvarex.lynkco.entity.BaseItem;
import com.zenvarex.lynkco.entity.NFile;
import com.zenvarex.lynkco.entity.OnlineFileItem;
import com.zenvarex.lynkco.service.DownloadService;
import com.zenvarex.lynkco.util.FileType;
import com.zenvarex.lynkco.util.FileUtil;
import com.zenvarex.lynkco.util.OnlineFileState;
import com.zenvarex.lynkco.util.URLConstant;
import com.zenvarex.lynkco.util.ParserUtil;
import com.zenvarex.lynkco.util.RxNet;
import com.zenvarex.lynkco.view.OnModeChangedFromLongClickListener;
import com.zenvarex.lynkco.view.OnSelectedItemNumChangeListsner;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OnlineAlbumActivity extends BaseActivity {
    private static final String TAG = OnlineAlbumActivity.class.getSimpleName();

    private TextView mTvTitle;
    private ImageView mIvEditMode;
    private TabLayout tlFiles;
    private ViewPager2 mViewPager;
    private RelativeLayout mRlBottomBtns;
    private ImageView mIvDownload;
    private TextView mTvSelectedItemNum;
    private ImageView mIvDelete;

    private AlbumPagerAdapter albumPagerAdapter;
    /**
     * Order is fixed: index 0 is normal video, 1 is pictures, 2 is emergency video. The adapter
     * and parseFileAndDispatch both index into this same list object.
     */
    private volatile List<BaseAlbumFragment> fragments = new ArrayList<>();

    /**
     * onStop finishes this activity unless this is true, and onResume clears it again. It must
     * therefore be set before each launch of a screen whose result should come back here.
     */
    public boolean mWatingForResult = false;

    private boolean mInEditMode = false;  // 编辑模式
    private boolean mSelectAll = false;  // 是否全选

    /**
     * True when edit mode was entered from a fragment's long click. In that case the edit icon
     * toggles select-all instead of leaving edit mode.
     */
    private boolean mModeChangeFromLongClick = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_online_album);

        mTvTitle = findViewById(R.id.tv_title);
        mIvEditMode = findViewById(R.id.iv_edit);
        tlFiles = findViewById(R.id.tl_files);
        mViewPager = findViewById(R.id.vp_album);
        mRlBottomBtns = findViewById(R.id.rl_bottom_btns);
        mIvDownload = findViewById(R.id.iv_bottom_file_download);
        mTvSelectedItemNum = findViewById(R.id.tv_selected_file_num);
        mIvDelete = findViewById(R.id.iv_bottom_file_delete);

        tlFiles.addOnTabSelectedListener(onTabSelectedListener);

        mIvEditMode.setOnClickListener(onClickListener);
        mTvTitle.setOnClickListener(onClickListener);
        mIvDownload.setOnClickListener(onClickListener);
        mIvDelete.setOnClickListener(onClickListener);

        mViewPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        mViewPager.registerOnPageChangeCallback(onPageChangeCallback);
        // The adapter starts with the still-empty list. initFragments then fills that list, and
        // notifyDataSetChanged makes the pager see three pages.
        albumPagerAdapter = new AlbumPagerAdapter(getSupportFragmentManager(), getLifecycle(), fragments);
        mViewPager.setAdapter(albumPagerAdapter);

        // Must run before getFileList, because parseFileAndDispatch reads indexes 0 to 2 of the
        // list.
        initFragments();
        albumPagerAdapter.setFragments(fragments);
        albumPagerAdapter.notifyDataSetChanged();

        // The binder arrives asynchronously and may still be null when the file list is parsed.
        // fileInDownloadQueue then reports false for every file.
        bindToService();

        getFileList();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mWatingForResult = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Any stop not caused by a screen launched for a result closes this screen.
        if (!mWatingForResult) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the bindService call made from onCreate.
        unbindService();
    }

    @Override
    public void onBackPressed() {
        // Back navigation opens PreviewActivity explicitly and closes this screen, instead of the
        // default back behavior.
        startActivity(new Intent(OnlineAlbumActivity.this, PreviewActivity.class));
        finish();
    }

    /**
     * Each fragment shares the same selection-count and long-click listeners, so all three report
     * into the same edit-mode state. The insertion order defines the page index of each type.
     */
    private void initFragments() {
        BaseAlbumFragment videoListFragment = new VideoListFragment(BaseAlbumFragment.Source.ONLINE);
        videoListFragment.setOnSelectedItemNumChangeListsner(onSelectedItemNumChangeListsner);
        videoListFragment.setOnModeChangedFromLongClick(onModeChangedFromLongClickListener);
        fragments.add(videoListFragment);

        BaseAlbumFragment pictureListFragment = new PictureListFragment(BaseAlbumFragment.Source.ONLINE);
        pictureListFragment.setOnSelectedItemNumChangeListsner(onSelectedItemNumChangeListsner);
        pictureListFragment.setOnModeChangedFromLongClick(onModeChangedFromLongClickListener);
        fragments.add(pictureListFragment);

        BaseAlbumFragment eVideoListFragment = new EVideoListFragment(BaseAlbumFragment.Source.ONLINE);
        eVideoListFragment.setOnSelectedItemNumChangeListsner(onSelectedItemNumChangeListsner);
        eVideoListFragment.setOnModeChangedFromLongClick(onModeChangedFromLongClickListener);
        fragments.add(eVideoListFragment);
    }

    private DownloadService.MBinder mBinder;
    /**
     * Returns null before the service connects and after it disconnects.
     */
    public DownloadService.MBinder getBinder() {
        return mBinder;
    }

    /**
     * Shows the bottom buttons and puts the current page's fragment into edit mode. With selectAll
     * true, every item is selected and the checked icon is shown. With false, the unchecked icon
     * is shown and no items are selected here.
     */
    private void enterEditMode(boolean selectAll) {
        mInEditMode = true;
        mSelectAll = selectAll;

        mRlBottomBtns.setVisibility(View.VISIBLE);

        int index = mViewPager.getCurrentItem();
        BaseAlbumFragment fragment = fragments.get(index);
        if (fragment != null) {
            fragment.editMode(true);
            if (selectAll) {
                fragment.selectAll();
                mIvEditMode.setImageResource(R.mipmap.ic_filelist_edit_check_p);
            } else {
                mIvEditMode.setImageResource(R.mipmap.ic_filelist_edit_check_n);
            }
        }
    }

    /**
     * Clears both selection flags, hides the bottom buttons and resets the icon.
     * mModeChangeFromLongClick is left as is, so callers reset it themselves.
     */
    private void exitEditMode() {
        mInEditMode = false;
        mSelectAll = false;

        mRlBottomBtns.setVisibility(View.GONE);
        mIvEditMode.setImageResource(R.mipmap.ic_filelist_edit_check_n);

        int index = mViewPager.getCurrentItem();
        BaseAlbumFragment fragment = fragments.get(index);
        if (fragment != null) {
            fragment.editMode(false);
        }
    }

    /**
     * Same as exitEditMode() but acts on the fragment at the given index instead of reading the
     * pager's current item.
     */
    private void exitEditMode(int index) {
        mInEditMode = false;
        mSelectAll = false;

        mRlBottomBtns.setVisibility(View.GONE);
        mIvEditMode.setImageResource(R.mipmap.ic_filelist_edit_check_n);

        BaseAlbumFragment fragment = fragments.get(index);
        if (fragment != null) {
            fragment.editMode(false);
        }
    }

    /**
     * Selects all or clears the selection on the current page and swaps the icon to match. Edit
     * mode itself is not changed.
     */
    private void changeSelect(boolean selectAll) {
        mSelectAll = selectAll;

        int index = mViewPager.getCurrentItem();
        BaseAlbumFragment fragment = fragments.get(index);
        if (fragment == null) {
            return;
        }

        if (selectAll) {
            fragment.selectAll();
            mIvEditMode.setImageResource(R.mipmap.ic_filelist_edit_check_p);
        } else {
            fragment.clearSelect();
            mIvEditMode.setImageResource(R.mipmap.ic_filelist_edit_check_n);
        }
    }

    /**
     * Driven by the flag passed in from the fragment. With false, it marks the long-click origin
     * and enters edit mode with nothing preselected. With true, it exits only if the mode came
     * from a long click. Example: a report of false sets the flag, so a later edit-icon tap calls
     * changeSelect(true) instead of exiting.
     */
    private OnModeChangedFromLongClickListener onModeChangedFromLongClickListener = new OnModeChangedFromLongClickListener() {
        @Override
        public void onChanged(boolean inEditMode) {
            if (inEditMode) {
                if (mModeChangeFromLongClick) {
                    mModeChangeFromLongClick = false;
                    exitEditMode();
                }
            } else {
                mModeChangeFromLongClick = true;

                enterEditMode(false);
            }
        }
    };

    /**
     * Negative counts are ignored and leave the previous text shown.
     */
    private OnSelectedItemNumChangeListsner onSelectedItemNumChangeListsner = selectedNum -> {
        if (selectedNum >= 0) {
            mTvSelectedItemNum.setText("已选择" + selectedNum);
        }
    };

    /**
     * The edit icon has three outcomes. Outside edit mode, it enters edit mode with all items
     * selected. In edit mode entered by long click, it toggles select-all. In edit mode entered
     * from the icon, it leaves edit mode.
     */
    private View.OnClickListener onClickListener = view -> {
        switch (view.getId()) {
            case R.id.iv_edit:
                if (mInEditMode) {
                    if (mModeChangeFromLongClick) {
                        changeSelect(!mSelectAll);
                    } else {
                        exitEditMode();
                    }
                } else {
                    enterEditMode(true);
                }

                break;
            case R.id.tv_title:
                startActivity(new Intent(OnlineAlbumActivity.this, PreviewActivity.class));
                finish();
                break;
            case R.id.iv_bottom_file_download:
                // Download and delete act only on the selection of the page currently shown.
                int index = mViewPager.getCurrentItem();
                fragments.get(index).downloadFile();
                break;
            case R.id.iv_bottom_file_delete:
                index = mViewPager.getCurrentItem();
                fragments.get(index).deleteFile();
                break;
            default:
                break;
        }
    };

    private TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Smooth-scrolls the pager to the tapped tab. The pager's onPageSelected then selects
            // the tab at that position.
            mViewPager.setCurrentItem(tab.getPosition(), true);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    private ViewPager2.OnPageChangeCallback onPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            // Keeps the tab strip in step when the user swipes instead of tapping a tab.
            tlFiles.selectTab(tlFiles.getTabAt(position));

            // Any page change drops the long-click origin and takes the newly selected page out of
            // edit mode.
            mModeChangeFromLongClick = false;
            exitEditMode(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            super.onPageScrollStateChanged(state);
        }
    };

    /**
     * Serves the prebuilt fragment instances from the shared list instead of creating new ones, so
     * the page count is the list size.
     */
    static class AlbumPagerAdapter extends FragmentStateAdapter {
        private List<BaseAlbumFragment> fragments;

        AlbumPagerAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle, List<BaseAlbumFragment> fragments) {
            super(fragmentManager, lifecycle);
            this.fragments = fragments;
        }

        void setFragments(List<BaseAlbumFragment> fragments) {
            this.fragments = fragments;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return fragments.get(position);
        }

        @Override
        public int getItemCount() {
            return fragments.size();
        }
    }

    /**
     * Sends the work-mode command with "2" first and only logs its reply. flatMap requests the
     * file list only after that reply arrives, and a failure in either call goes to onError.
     * Network and parsing run on the io scheduler, while the result is delivered on the main
     * thread.
     */
    private void getFileList() {
        RxNet.getInstance()
                .getService()
                .cmdSendWithParam(URLConstant.SET_WORK_MODE, "2")
                .flatMap(responseBody -> {
                    String result = responseBody.string();
                    Log.e(TAG, "change to playback mode: " + result);

                    return RxNet.getInstance()
                                .getService()
                                .cmdSend(URLConstant.GET_FILE_LIST);
                })
                .map(responseBody -> {
                    String result = responseBody.string();
                    Log.e(TAG, "get file list: " + result);
                    // An empty body yields null, which RxJava 3 does not pass on. The stream ends
                    // in onError, which shows a toast; the pages keep whatever they last showed.
                    if (TextUtils.isEmpty(result)) {
                        return null;
                    }

                    return ParserUtil.parseFileList(result);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getFileListObserver());
    }

    /**
     * The observer is registered with the base activity through addToBag before it is subscribed.
     */
    private DisposableObserver<NFile> getFileListObserver() {
        DisposableObserver<NFile> observer = new DisposableObserver<NFile>() {
            @Override
            public void onNext(NFile fileList) {
                parseFileAndDispatch(fileList);
            }

            @Override
            public void onError(Throwable e) {
                // Shown for any failure in the chain: network, empty body or parsing.
                ToastUtils.show("网络异常,获取文件列表失败");
            }

            @Override
            public void onComplete() {
            }
        };

        addToBag(observer);

        return observer;
    }

    /**
     * Returns false for an empty name or when the service is not connected. Otherwise the service
     * decides by name and type.
     */
    private boolean fileInDownloadQueue(String filename, int fileType) {
        if (TextUtils.isEmpty(filename)) {
            return false;
        }

        if (mBinder == null) {
            return false;
        }

        return mBinder.downloadTaskExists(filename, fileType);
    }

    /**
     * Size must be a decimal string, since Long.parseLong throws on anything else. For example,
     * "1048576" gives 1048576. Only items still marked UNDOWNLOAD are checked against the queue,
     * so a DOWNLOADED state set earlier is kept.
     */
    private void setProperty(OnlineFileItem item, NFile.File file) {
        // 设置属性
        item.setName(file.getName());
        item.setUrl(file.getfPath());
        item.setTime(file.getTime());
        item.setSize(Long.parseLong(file.getSize()));

        // 设置下载状态
        if (item.getFileState() == OnlineFileState.UNDOWNLOAD) {
            // 未下载的文件若已在下载队列中，改为下载中状态
            if (fileInDownloadQueue(item.getName(), item.getFileType())) {
                item.setFileState(OnlineFileState.PREPARE_DOWNLOAD);
            } else {
                item.setFileState(OnlineFileState.UNDOWNLOAD);
            }
        }
    }

    /**
     * A null or empty list returns early, so the pages keep their previous data.
     */
    private void parseFileAndDispatch(NFile fileList) {
        if (fileList == null) {
            return;
        }
        List<NFile.AllFile> allFiles = fileList.getAllFile();
        if (allFiles == null || allFiles.isEmpty()) {
            return;
        }

        List<BaseItem> videoFiles = new ArrayList<>();
        List<BaseItem> pictureFiles = new ArrayList<>();
        List<BaseItem> eVideoFiles = new ArrayList<>();

        // Null entries and entries without a file are skipped.
        for (NFile.AllFile allFile : allFiles) {
            if (allFile == null) continue;
            NFile.File file = allFile.getFile();
            if (file == null) continue;

            // Paths containing "MOVIE" are tested first, so a path with both markers counts as
            // video. Movies whose attribute holds neither "32" nor "33" are dropped, as are paths
            // with neither marker.
            if (file.getfPath().contains("MOVIE")) {
                // 视频文件
                if (file.getAttr().contains("32")) {
                    // 普通录像文件
                    OnlineFileItem item = new OnlineFileItem(FileType.VIDEO);
                    // The local-copy check sets the state before setProperty, which then checks
                    // the download queue only for items not found locally.
                    if (FileUtil.fileExist(FileUtil.VIDEO_DIR, file.getName())) {
                        item.setFileState(OnlineFileState.DOWNLOADED);
                    } else {
                        item.setFileState(OnlineFileState.UNDOWNLOAD);
                    }
                    setProperty(item, file);
                    videoFiles.add(item);
                } else if (file.getAttr().contains("33")) {
                    // 紧急录像文件
                    OnlineFileItem item = new OnlineFileItem(FileType.EVIDEO);

                    if (FileUtil.fileExist(FileUtil.EVIDEO_DIR, file.getName())) {
                        item.setFileState(OnlineFileState.DOWNLOADED);
                    } else {
                        item.setFileState(OnlineFileState.UNDOWNLOAD);
                    }
                    setProperty(item, file);
                    eVideoFiles.add(item);
                }
            } else if (file.getfPath().contains("PHOTO")){
                // 图片文件
                OnlineFileItem item = new OnlineFileItem(FileType.PHOTO);
                if (FileUtil.fileExist(FileUtil.PHOTO_DIR, file.getName())) {
                    item.setFileState(OnlineFileState.DOWNLOADED);
                } else {
                    item.setFileState(OnlineFileState.UNDOWNLOAD);
                }
                setProperty(item, file);
                pictureFiles.add(item);
            }
        }

        // Comparing o2 to o1 sorts in descending getTime order. Example: items with times A less
        // than B end up as B, then A.
        Collections.sort(videoFiles, (o1, o2) -> ((OnlineFileItem)o2).getTime().compareTo(((OnlineFileItem)o1).getTime()));
        Collections.sort(pictureFiles, (o1, o2) -> ((OnlineFileItem)o2).getTime().compareTo(((OnlineFileItem)o1).getTime()));
        Collections.sort(eVideoFiles, (o1, o2) -> ((OnlineFileItem)o2).getTime().compareTo(((OnlineFileItem)o1).getTime()));

        // Indexes match the order used in initFragments.
        fragments.get(0).setData(videoFiles);
        fragments.get(1).setData(pictureFiles);
        fragments.get(2).setData(eVideoFiles);
    }

    /**
     * The service is started as well as bound, so it keeps running after unbindService in
     * onDestroy.
     */
    private void bindToService() {
        Intent intent = new Intent(this, DownloadService.class);
        startService(intent);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on DownloadService returning its MBinder from onBind in this
            // process.
            mBinder = (DownloadService.MBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBinder = null;
        }
    };

    private void unbindService() {
        unbindService(serviceConnection);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_CANCELED closes this screen as well. Otherwise the deleted items
        // listed in the extra are removed from the current page; an absent or empty list changes
        // nothing.
        if (resultCode == RESULT_CANCELED) {
            finish();
            return;
        }

        List deletedFiles = (List) data.getSerializableExtra(PhotoDetailActivity.EXTRA_RESULT_DELETED_FILES);
        if (deletedFiles == null || deletedFiles.isEmpty()) {
            return;
        }

        // Deletions are applied to the page shown now, on the assumption that it is the page that
        // opened the detail screen.
        int index = mViewPager.getCurrentItem();
        BaseAlbumFragment fragment = fragments.get(index);
        if (fragment != null) {
            fragment.deleteFile(deletedFiles);
        }
    }
}
