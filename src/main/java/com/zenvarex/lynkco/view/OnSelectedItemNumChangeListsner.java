package com.zenvarex.lynkco.view;

/**
 * Reports how many items are selected in an album list after each change.
 */
public interface OnSelectedItemNumChangeListsner {

    void onChanged(int selectedNum);
}
