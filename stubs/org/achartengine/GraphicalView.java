/*
 * A small working replacement for the chart library's view, which no registry here serves.
 * Written from its caller (StorageManageActivity): a View that draws its chart on each onDraw.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.chart.PieChart;

public class GraphicalView extends View {
    private final PieChart mChart;
    private final Paint mPaint = new Paint();

    public GraphicalView(Context context, PieChart chart) {
        super(context);
        mChart = chart;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mChart.draw(canvas, getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom(), mPaint);
    }
}
