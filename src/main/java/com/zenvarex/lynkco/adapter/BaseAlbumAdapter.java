/*
 * Holds the state shared by album list adapters: the item list, click and selection-count
 * listeners, an edit-mode flag and the positions selected while editing. Subclasses read these
 * package-visible fields directly. selectAll and clearSelect do nothing here, and
 * LocalAlbumAdapter overrides both to change the selection and notify listeners.
 */
package com.zenvarex.lynkco.adapter;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvarex.lynkco.entity.BaseItem;
import com.zenvarex.lynkco.view.OnFileItemClickListener;
import com.zenvarex.lynkco.view.OnSelectedItemNumChangeListsner;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAlbumAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    OnFileItemClickListener onFileItemClickListener;
    OnSelectedItemNumChangeListsner mOnSelectedItemNumChangeListsner;
    List<BaseItem> mData;
    boolean mEditMode = false;
    /**
     * Holds adapter positions, not items, so the selection matches only while mData keeps its
     * order.
     */
    List<Integer> mSelectedItemList = new ArrayList<>();
    private int mFileType;

    BaseAlbumAdapter(int fileType) {
        this.mFileType = fileType;
    }

    public void setOnFileItemClickListener(OnFileItemClickListener onFileItemClickListener) {
        this.onFileItemClickListener = onFileItemClickListener;
    }

    public void setOnSelectedItemNumChangeListsner(OnSelectedItemNumChangeListsner onSelectedItemNumChangeListsner) {
        this.mOnSelectedItemNumChangeListsner = onSelectedItemNumChangeListsner;
    }

    public void setData(List<BaseItem> data) {
        this.mData = data;
    }

    /**
     * Switching mode either way drops the selection, so edit mode always starts empty; no listener
     * is told and no view is refreshed here.
     */
    public void editMode(boolean editMode) {
        this.mEditMode = editMode;
        mSelectedItemList.clear();
    }

    public List<Integer> getSelectedItemList() {
        return mSelectedItemList;
    }

    public void selectAll() {
    }

    public void clearSelect() {
    }
}
