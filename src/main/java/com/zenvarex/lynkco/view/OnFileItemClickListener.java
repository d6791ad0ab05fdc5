package com.zenvarex.lynkco.view;

/**
 * Clicks on a file row of an album list, by adapter position.
 */
public interface OnFileItemClickListener {

    void onItemClick(int position);

    /**
     * editMode is the adapter's edit mode at the time of the long click, before any switch.
     */
    void onItemLongClick(int position, boolean editMode);

    void onDownloadClick(int position);
}
