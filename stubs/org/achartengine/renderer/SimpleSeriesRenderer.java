/*
 * A small working replacement for the chart library's series renderer, which no registry here
 * serves. Written from its caller (StorageManageActivity) and PieChart: the colour of one slice.
 */
package org.achartengine.renderer;

import android.graphics.Color;

public class SimpleSeriesRenderer {
    private int mColor = Color.BLUE;

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }
}
