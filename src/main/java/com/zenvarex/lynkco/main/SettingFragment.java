/*
 * Settings page in which each of two rows starts its own activity, one for storage management and
 * one for the about screen. viewInit() binds both rows to one click listener that switches on the
 * view id. viewId() supplies the layout those rows are looked up in.
 */
package com.zenvarex.lynkco.main;

import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import com.zenvarex.lynkco.R;
import com.zenvarex.lynkco.base.BaseFragment;

public class SettingFragment extends BaseFragment {

    private RelativeLayout mRlStorageManage;
    private RelativeLayout mRlAboutApp;

    @Override
    public void viewInit(View view) {
        mRlStorageManage = view.findViewById(R.id.rl_storage_manage);
        mRlAboutApp  = view.findViewById(R.id.rl_about_app);

        mRlStorageManage.setOnClickListener(onClickListener);
        mRlAboutApp.setOnClickListener(onClickListener);
    }

    @Override
    public int viewId() {
        return R.layout.fragment_setting;
    }

    /**
     * Unmatched view ids fall through to default and do nothing.
     */
    private View.OnClickListener onClickListener = (v -> {
        switch (v.getId()){
            case R.id.rl_storage_manage:
                startActivity(new Intent(getActivity(), StorageManageActivity.class));
                break;
            case R.id.rl_about_app:
                startActivity(new Intent(getActivity(), AboutActivity.class));
                break;
            default:
                break;
        }
    });

}
