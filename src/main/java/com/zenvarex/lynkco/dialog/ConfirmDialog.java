/*
 * Shows a dialog with a title, a message and confirm and cancel buttons, all from one layout. The
 * constructor inflates that layout once and installs it through the superclass. Each setter then
 * looks up its target view inside that same stored layout.
 */
package com.zenvarex.lynkco.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zenvarex.lynkco.R;

/**
 * description : 确定对话框，带标题，内容，确认和取消按钮
 */
public class ConfirmDialog extends Dialog {

    private View view;

    public ConfirmDialog(Context context) {
        super(context, R.style.CustomDialog);
        view = LayoutInflater.from(context).inflate(R.layout.dialog_confirm, null);
        // Calls super directly because this class's own setContentView ignores its argument;
        // without super the dialog would have no content.
        super.setContentView(view);
    }

    public void setTitle(String title) {
        ((TextView) view.findViewById(R.id.tv_title)).setText(title);
    }

    @Override
    public void setTitle(int resourceId) {
        ((TextView) view.findViewById(R.id.tv_title)).setText(resourceId);
    }

    public void setContent(String content) {
        ((TextView) view.findViewById(R.id.tv_content)).setText(content);
    }

    public void setContent(int resourceId) {
        ((TextView) view.findViewById(R.id.tv_content)).setText(resourceId);
    }

    /**
     * The listener replaces any click handler on the confirm view. Nothing here dismisses the
     * dialog, so the listener must call dismiss() itself if the dialog should close.
     */
    public void setConfirmListener(View.OnClickListener onClickListener) {
        view.findViewById(R.id.tv_confirm).setOnClickListener(onClickListener);
    }

    public void setCancelListener(View.OnClickListener onClickListener) {
        view.findViewById(R.id.tv_cancel).setOnClickListener(onClickListener);
    }

    /**
     * 布局在构造时已设置，忽略外部调用
     */
    @Override
    public void setContentView(View view) {

    }

}
