/*
 * A small working replacement for the chart library's pie chart, which no registry here serves.
 * Written from its caller (StorageManageActivity): each value is a slice of the circle in its
 * series renderer's colour, labelled with its category, with a legend row underneath.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

public class PieChart {
    private final CategorySeries mSeries;
    private final DefaultRenderer mRenderer;

    public PieChart(CategorySeries series, DefaultRenderer renderer) {
        mSeries = series;
        mRenderer = renderer;
    }

    /**
     * Draws into the rectangle (x, y, width, height). Slices start at 3 o'clock and run clockwise;
     * the i-th value takes the i-th renderer's colour, wrapping round when there are fewer
     * renderers. Values that are not positive (or NaN) get no slice.
     */
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        int count = mSeries.getItemCount();
        int colours = mRenderer.getSeriesRendererCount();
        if (count == 0 || colours == 0 || width <= 0 || height <= 0) return;
        double total = 0;
        for (int i = 0; i < count; i++) {
            if (mSeries.getValue(i) > 0) total += mSeries.getValue(i);
        }
        float legendSize = mRenderer.getLegendTextSize();
        float radius = Math.min(width, height - legendSize * 2) * 0.3f;
        float cx = x + width / 2f;
        float cy = y + (height - legendSize * 2) / 2f;
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        float start = 0;
        for (int i = 0; i < count && total > 0 && radius > 0; i++) {
            double value = mSeries.getValue(i);
            if (!(value > 0)) continue;
            float sweep = (float) (value / total * 360);
            paint.setColor(mRenderer.getSeriesRendererAt(i % colours).getColor());
            canvas.drawArc(oval, start, sweep, true, paint);
            double middle = Math.toRadians(start + sweep / 2);
            paint.setColor(mRenderer.getLabelsColor());
            paint.setTextSize(mRenderer.getLabelsTextSize());
            paint.setTextAlign(Math.cos(middle) >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
            canvas.drawText(mSeries.getCategory(i), cx + (float) Math.cos(middle) * radius * 1.1f,
                    cy + (float) Math.sin(middle) * radius * 1.1f, paint);
            start += sweep;
        }
        // Legend: a colour square and the category for each entry, left to right along the bottom.
        paint.setTextSize(legendSize);
        paint.setTextAlign(Paint.Align.LEFT);
        float lx = x + legendSize;
        float ly = y + height - legendSize;
        for (int i = 0; i < count; i++) {
            paint.setColor(mRenderer.getSeriesRendererAt(i % colours).getColor());
            canvas.drawRect(lx, ly - legendSize * 0.8f, lx + legendSize * 0.8f, ly, paint);
            paint.setColor(mRenderer.getLabelsColor());
            canvas.drawText(mSeries.getCategory(i), lx + legendSize, ly, paint);
            lx += legendSize * 2 + paint.measureText(mSeries.getCategory(i));
        }
    }
}
