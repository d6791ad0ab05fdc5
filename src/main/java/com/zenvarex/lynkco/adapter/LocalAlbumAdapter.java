/*
 * Shows local media files as date header rows and thumbnail rows built from BaseItem entries,
 * where each item's getItemType picks the layout. Thumbnails load through Glide with disk caching
 * and a placeholder. In edit mode a tap toggles that position in the shared selection, reports the
 * new count and redraws the row; otherwise the tap goes to the file click listener. editMode,
 * selectAll and clearSelect change the selection and then redraw every row.
 */
package com.zenvarex.lynkco.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zenvarex.lynkco.R;
import com.zenvarex.lynkco.entity.ItemType;
import com.zenvarex.lynkco.entity.LocalFileHeaderItem;
import com.zenvarex.lynkco.entity.LocalFileItem;
import com.zenvarex.lynkco.util.GlideApp;

public class LocalAlbumAdapter extends BaseAlbumAdapter<RecyclerView.ViewHolder> {
    private static final String TAG = LocalAlbumAdapter.class.getSimpleName();
    private Context context;

    public LocalAlbumAdapter(int fileType) {
        super(fileType);
    }

    // View type 0 is a date header, 1 is a file item.
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // The parent's context is kept so onBindViewHolder can hand it to Glide; each new holder
        // overwrites it.
        context = viewGroup.getContext();
        if (viewType == ItemType.HEADER) {
            // With a null root, the layout_ attributes on the row XML's root view are not applied
            // against the RecyclerView.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_local_file_header, null);
            return new LocalHeaderViewHolder(view);
        } else if (viewType == ItemType.DATA) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_local_file, null);
            return new LocalItemViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        int type = getItemViewType(position);
        if (type == ItemType.HEADER) {
            LocalHeaderViewHolder holder = (LocalHeaderViewHolder) viewHolder;
            LocalFileHeaderItem localFileHeaderItem = (LocalFileHeaderItem) mData.get(position);
            holder.mTvDate.setText(localFileHeaderItem.getDate());

        } else if (type == ItemType.DATA) {
            LocalItemViewHolder holder = (LocalItemViewHolder) viewHolder;
            LocalFileItem localFileItem = (LocalFileItem) mData.get(position);
            // Tag and listener are set again on every bind, so a recycled view reports its current
            // position.
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(onClickListener);
            // DiskCacheStrategy.ALL stores both the original and the transformed image on disk,
            // and skipMemoryCache(false) keeps the memory cache in use.
            GlideApp.with(context).load(localFileItem.getPath()).diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(false).placeholder(R.mipmap.img_thumb_placeholder).into(holder.mIvThumb);
            // The check mark shows only for selected positions in edit mode; every other case
            // hides it, so a recycled row never keeps an old mark.
            if (mEditMode) {
                if (mSelectedItemList.contains(position)) {
                    holder.mIvSelected.setVisibility(View.VISIBLE);
                } else {
                    holder.mIvSelected.setVisibility(View.GONE);
                }
            } else {
                holder.mIvSelected.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // This fallback is reached only by direct calls, since getItemCount returns zero for null
        // or empty data and no row is bound.
        if (mData == null || mData.isEmpty())
            return ItemType.HEADER;
        return mData.get(position).getItemType();
    }

    public static class LocalHeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView mTvDate;

        LocalHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            mTvDate = itemView.findViewById(R.id.tv_local_file_header_title);
        }
    }

    public static class LocalItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView mIvThumb;
        private ImageView mIvSelected;

        LocalItemViewHolder(@NonNull View itemView) {
            super(itemView);
            mIvThumb = itemView.findViewById(R.id.iv_local_file_thumb);
            mIvSelected = itemView.findViewById(R.id.iv_local_file_selected);
        }
    }

    private View.OnClickListener onClickListener = v -> {
        int position = (int) v.getTag();
        if (mEditMode) {
            if (mSelectedItemList.contains(position)) {
                // The Integer cast selects remove(Object), which removes by value; for example,
                // with selection [7, 2], tapping position 2 removes the value 2 instead of index
                // 2.
                mSelectedItemList.remove((Integer) position);
            } else {
                mSelectedItemList.add(position);
            }
            if (null != mOnSelectedItemNumChangeListsner) {
                mOnSelectedItemNumChangeListsner.onChanged(mSelectedItemList.size());
            }
            // Redrawing just this row is enough to update its check mark.
            notifyItemChanged(position);
        } else {
            Log.e(TAG, "on item click: " + position);
            if (onFileItemClickListener != null) {
                onFileItemClickListener.onItemClick(position);
            }
        }
    };


    @Override
    public void editMode(boolean editmode) {
        super.editMode(editmode);
        // The base call has already cleared the selection, so every row is redrawn to hide or show
        // its marks together.
        notifyDataSetChanged();
    }

    public void selectAll() {
        super.selectAll();
        // Clearing first prevents duplicate positions when some items were already selected.
        mSelectedItemList.clear();
        // Adds every file position, not the headers. For example, 3 headers and 10 files give 10
        // entries.
        for (int i = 0; i < mData.size(); i++) {
            if (mData.get(i).getItemType() != ItemType.HEADER)
                mSelectedItemList.add(i);
        }
        notifyDataSetChanged();
        // The count is reported after the redraw, so the listener sees the new total, which is the
        // number of file items.
        if (null != mOnSelectedItemNumChangeListsner) {
            mOnSelectedItemNumChangeListsner.onChanged(mSelectedItemList.size());
        }
    }

    @Override
    public void clearSelect() {
        super.clearSelect();
        // The listener is told zero even when nothing was selected before.
        mSelectedItemList.clear();
        notifyDataSetChanged();
        if (null != mOnSelectedItemNumChangeListsner) {
            mOnSelectedItemNumChangeListsner.onChanged(mSelectedItemList.size());
        }
    }
}
