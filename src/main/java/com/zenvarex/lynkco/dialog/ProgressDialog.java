/*
 * Shows a fixed loading dialog that the user cannot close with the back key or a touch outside.
 * The constructor sets the layout and the non-cancelable flags through super. The overrides below
 * turn later calls to those setters into no-ops, so code has to call dismiss() to close it.
 */
package com.zenvarex.lynkco.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zenvarex.lynkco.R;

/**
 * description : 加载提示框
 */

public class ProgressDialog extends Dialog {
    private View view;

    public ProgressDialog(Context context) {
        super(context , R.style.CustomDialog);
        view = LayoutInflater.from(context).inflate(R.layout.dialog_progress, null);
        super.setContentView(view);
        // Goes through super because the overridden setCancelable ignores its argument.
        super.setCancelable(false);
        super.setCanceledOnTouchOutside(false);
    }

    public void setTitle(String title) {
        ((TextView)view.findViewById(R.id.tv_progress_title)).setText(title);
    }

    @Override
    public void setTitle(int resourceId) {
        ((TextView)view.findViewById(R.id.tv_progress_title)).setText(resourceId);
    }

    // 不可取消，且布局固定，忽略外部调用
    @Override public void setCancelable(boolean cancelable){}
    @Override public void setCanceledOnTouchOutside(boolean cancel){}
    @Override public void setContentView(View view){}
}
