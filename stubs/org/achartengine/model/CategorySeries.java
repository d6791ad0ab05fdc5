/*
 * A small working replacement for the chart library's category series, which no registry here
 * serves. Written from its caller (StorageManageActivity) and PieChart: named values in order.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class CategorySeries {
    private final List<String> mCategories = new ArrayList<>();
    private final List<Double> mValues = new ArrayList<>();

    /**
     * The title is not drawn by this replacement.
     */
    public CategorySeries(String title) {
    }

    public void add(String category, double value) {
        mCategories.add(category);
        mValues.add(value);
    }

    public void clear() {
        mCategories.clear();
        mValues.clear();
    }

    public int getItemCount() {
        return mValues.size();
    }

    public String getCategory(int index) {
        return mCategories.get(index);
    }

    public double getValue(int index) {
        return mValues.get(index);
    }
}
