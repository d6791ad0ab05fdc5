/*
 * A small working replacement for the chart library's renderer, which no registry here serves.
 * Written from its caller (StorageManageActivity) and PieChart: text sizes, label colour and one
 * series renderer per value.
 */
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer {
    private float mLabelsTextSize = 10;
    private float mLegendTextSize = 12;
    private int mLabelsColor = Color.LTGRAY;
    private final List<SimpleSeriesRenderer> mRenderers = new ArrayList<>();

    public void setLabelsTextSize(float size) {
        mLabelsTextSize = size;
    }

    public float getLabelsTextSize() {
        return mLabelsTextSize;
    }

    public void setLegendTextSize(float size) {
        mLegendTextSize = size;
    }

    public float getLegendTextSize() {
        return mLegendTextSize;
    }

    public void setLabelsColor(int color) {
        mLabelsColor = color;
    }

    public int getLabelsColor() {
        return mLabelsColor;
    }

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        mRenderers.add(renderer);
    }

    public void removeAllRenderers() {
        mRenderers.clear();
    }

    public int getSeriesRendererCount() {
        return mRenderers.size();
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return mRenderers.get(index);
    }
}
