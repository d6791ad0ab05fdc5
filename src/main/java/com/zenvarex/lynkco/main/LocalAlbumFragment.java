/*
 * Shows the local album as three child pages (video, picture and EVideo lists, all from local
 * sources) in a ViewPager2 kept in sync with a TabLayout. The edit checkbox switches the
 * select-all label, the bottom buttons and the current page's edit mode. Select-all, share and
 * delete go to the page at the current position. Moving to another page unchecks the edit box and
 * turns edit mode off on that page. onActivityResult passes a list of deleted files returned by
 * PhotoDetailActivity to the current page.
 */
package com.zenvarex.lynkco.main;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.zenvarex.lynkco.R;
import com.zenvarex.lynkco.base.BaseAlbumFragment;
import com.zenvarex.lynkco.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 *     desc   : 本地相册
 * </pre>
 */

public class LocalAlbumFragment extends BaseFragment {

    private static final String TAG = LocalAlbumFragment.class.getSimpleName();
    private TabLayout tlFiles;
    private ViewPager2 mViewPager;

    /**
     * The adapter holds this same list, so pages added here appear once the adapter is notified.
     * Indices follow the order in which the pages are added in viewInit.
     */
    private volatile List<BaseAlbumFragment> fragments = new ArrayList<>();

    private AlbumPagerAdapter albumPagerAdapter;

    private CheckBox mCbEdit;
    private TextView mTvSelectAll;
    private RelativeLayout mRlBottomBtns;
    private ImageView mIvShare;
    private ImageView mIvDelete;

    /**
     * Checked shows the select-all label and bottom buttons and turns on edit mode for the page at
     * the current position. Unchecked hides both with GONE and turns that page's edit mode off.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = (compoundButton, checked) -> {
        mCbEdit.setText(checked ? "取消" : "选择");
        mTvSelectAll.setVisibility(checked ? View.VISIBLE : View.GONE);
        mRlBottomBtns.setVisibility(checked ? View.VISIBLE : View.GONE);
        int currentItem = mViewPager.getCurrentItem();
        BaseAlbumFragment currentFragment = fragments.get(currentItem);
        if (currentFragment != null) {
            currentFragment.editMode(checked);
        }
    };

    @Override
    public void viewInit(View view) {
        mTvSelectAll = view.findViewById(R.id.tv_select_all);
        mCbEdit = view.findViewById(R.id.tv_select);
        tlFiles = view.findViewById(R.id.tl_files);
        mViewPager = view.findViewById(R.id.vp_album);
        mRlBottomBtns = view.findViewById(R.id.rl_bottom_btns);
        mIvShare = view.findViewById(R.id.iv_file_share);
        mIvDelete = view.findViewById(R.id.iv_file_delete);

        mCbEdit.setOnCheckedChangeListener(onCheckedChangeListener);

        mTvSelectAll.setOnClickListener(onClickListener);
        mIvShare.setOnClickListener(onClickListener);
        mIvDelete.setOnClickListener(onClickListener);

        tlFiles.addOnTabSelectedListener(onTabSelectedListener);
        mViewPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        mViewPager.registerOnPageChangeCallback(onPageChangeCallback);

        // Uses the child fragment manager and this fragment's lifecycle, so the pages are nested
        // in this fragment.
        albumPagerAdapter = new AlbumPagerAdapter(getChildFragmentManager(), getLifecycle(), fragments);
        mViewPager.setAdapter(albumPagerAdapter);

        // 先现实视频页面
        fragments.add(new VideoListFragment(BaseAlbumFragment.Source.LOCAL));
        fragments.add(new PictureListFragment(BaseAlbumFragment.Source.LOCAL));
        fragments.add(new EVideoListFragment(BaseAlbumFragment.Source.LOCAL));
        // Passes the same list again; notifyDataSetChanged makes ViewPager2 read the new count,
        // which goes from 0 to 3.
        albumPagerAdapter.setFragments(fragments);
        albumPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On Activity.RESULT_CANCELED nothing is deleted.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        // 删除操作
        List deletedFiles = (List) data.getSerializableExtra(PhotoDetailActivity.EXTRA_RESULT_DELETED_FILES);
        if (deletedFiles == null || deletedFiles.isEmpty()) {
            return;
        }
        // 当前显示的Fragment
        int currentItem = mViewPager.getCurrentItem();
        // The current position picks the page, using the order in which pages were added in
        // viewInit.
        BaseAlbumFragment currentFragment = fragments.get(currentItem);
        if (currentFragment != null) {
            currentFragment.deleteFile(deletedFiles);
        }
    }

    @Override
    public int viewId() {
        return R.layout.fragment_local_album;
    }

    /**
     * Each action applies to the page at the current position of the pager.
     */
    private View.OnClickListener onClickListener = view -> {
        switch (view.getId()) {
            case R.id.tv_select_all:
                int currentItem = mViewPager.getCurrentItem();
                BaseAlbumFragment currentFragment = fragments.get(currentItem);
                currentFragment.selectAll();
                break;
            case R.id.iv_file_share:
                int index = mViewPager.getCurrentItem();
                BaseAlbumFragment baseAlbumFragment = fragments.get(index);
                baseAlbumFragment.shareFile();
                break;
            case R.id.iv_file_delete:
                int itemIndex = mViewPager.getCurrentItem();
                BaseAlbumFragment fragment = fragments.get(itemIndex);
                fragment.deleteFile();
                break;
        }
    };

    private TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // true animates the scroll. The resulting page change calls onPageSelected, which
            // selects this same tab again.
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
            // Keeps the tab in step when the page changes. Selecting a tab that is already
            // selected only reaches onTabReselected, which is empty, so the two listeners do not
            // call each other in a loop.
            tlFiles.selectTab(tlFiles.getTabAt(position));
            // 切换到其它页面，状态为非编辑界面
            mCbEdit.setChecked(false);
            // setChecked fires the checkbox listener only if the box was checked, so edit mode is
            // turned off on the new page here in every case.
            BaseAlbumFragment baseAlbumFragment = fragments.get(position);
            baseAlbumFragment.editMode(false);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            super.onPageScrollStateChanged(state);
        }
    };

    /**
     * Holds a reference to the fragment's list; setFragments replaces that reference.
     */
    static class AlbumPagerAdapter extends FragmentStateAdapter {

        private List<BaseAlbumFragment> fragments;

        AlbumPagerAdapter(@NonNull FragmentManager fragmentManager, Lifecycle lifecycle, List<BaseAlbumFragment> fragments) {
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
}
