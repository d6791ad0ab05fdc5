/*
 * Hosts the app's main screen: three tabs (device, album, setting) drive a ViewPager2 on which
 * swiping is turned off, so only tab selection changes the page. The three fragments are created
 * once in onCreate and passed to MainPagerAdapter, which returns them by position. Pressing back
 * twice within 1000 ms stops DownloadService, finishes the activity and ends the process.
 */
package com.zenvarex.lynkco.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.zenvarex.lynkco.R;
import com.zenvarex.lynkco.base.BaseActivity;
import com.zenvarex.lynkco.base.BaseFragment;
import com.zenvarex.lynkco.service.DownloadService;

public class HomeActivity extends BaseActivity {

    private static final String TAG = HomeActivity.class.getSimpleName();

    /**
     * Custom tab views in display order; entry i sits above fragments[i], so the two arrays must
     * keep the same order and length.
     */
    private int[] tabLayouts = {R.layout.home_tabbar_device, R.layout.home_tabbar_album, R.layout.home_tabbar_setting};

    private ViewPager2 viewPager;
    private TabLayout viewPagerIndicator;
    private MainPagerAdapter mainPagerAdapter;

    /**
     * Filled in onCreate before initViews builds the adapter that reads it.
     */
    private BaseFragment[] fragments = new BaseFragment[3];

    /**
     * Time of the last back press that showed the exit toast; 0 makes the first press always count
     * as first.
     */
    private long exitTime = 0;
    private long lastTouchTime = 0;

    /**
     * Returns false, so it consumes no event and touches continue to the tab's normal click
     * handling.
     */
    public View.OnTouchListener antiShakeTouchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return false;
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        fragments[0] = new DeviceFragment();
        fragments[1] = new LocalAlbumFragment();
        fragments[2] = new SettingFragment();
        initViews();
    }

    @Override
    public void onBackPressed() {
        // Example: with exitTime 0, a press at 5000 ms gives a difference of 5000, which is more
        // than 1000, so the toast shows and exitTime becomes 5000. A press at 5600 ms gives 600,
        // so the app exits.
        boolean isFirstPress = System.currentTimeMillis() - exitTime > 1000;
        if (isFirstPress) {
            Toast.makeText(this, "再试一次退出应用", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            Intent intent = new Intent(this, DownloadService.class);
            stopService(intent);
            finish();
            // After finish, System.exit ends the whole process, not just this activity.
            System.exit(0);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        viewPager = findViewById(R.id.viewPager);
        // With swiping disabled, the tab listener is the only way to change pages.
        viewPager.setUserInputEnabled(false);
        viewPagerIndicator = findViewById(R.id.tab_layout);
        // The hard-coded 3 must match the lengths of tabLayouts and fragments.
        for (int i = 0; i < 3; i++) {
            TabLayout.Tab tab = viewPagerIndicator.newTab();
            tab.setCustomView(tabLayouts[i]);
            if (tab.getCustomView() != null)
                tab.getCustomView().setOnTouchListener(antiShakeTouchListener);
            viewPagerIndicator.addTab(tab);
        }
        viewPagerIndicator.addOnTabSelectedListener(onTabSelectedListener);

        viewPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        mainPagerAdapter = new MainPagerAdapter(this, fragments);
        viewPager.setAdapter(mainPagerAdapter);
    }

    private TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // false switches pages without the scroll animation.
            viewPager.setCurrentItem(tab.getPosition(), false);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * createFragment hands back the instances made in onCreate instead of building new ones; the
     * item count follows the array length.
     */
    static class MainPagerAdapter extends FragmentStateAdapter {

        private BaseFragment[] fragments;

        MainPagerAdapter(@NonNull FragmentActivity fragmentActivity, BaseFragment[] fragments) {
            super(fragmentActivity);
            this.fragments = fragments;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return fragments[position];
        }

        @Override
        public int getItemCount() {
            return fragments.length;
        }
    }
}
