package com.zenvarex.lynkco.view;

/**
 * Tells the host screen that a long click switched an album list into or out of edit mode.
 */
public interface OnModeChangedFromLongClickListener {

    void onChanged(boolean inEditMode);
}
