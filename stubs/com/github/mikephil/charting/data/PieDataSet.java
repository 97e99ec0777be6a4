// Stand-in for MPAndroidChart's PieDataSet (com.github.mikephil.charting.data), written from the
// app's callers (PieChartManager): the slices of one pie with their colours.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {
    private final List<PieEntry> entries;
    private final String label;
    private final List<Integer> colors = new ArrayList<>();

    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries != null ? entries : new ArrayList<PieEntry>();
        this.label = label;
        // The default colour is grey here; MPAndroidChart starts a data set with a light blue.
        colors.add(Color.GRAY);
    }

    // The plain chart draws no gaps and keeps no room around the pie.
    public void setSliceSpace(float spaceDp) {
    }

    public void setSelectionShift(float shiftDp) {
    }

    /** Slice colours, used in turn (slice i gets colour i modulo the list size). */
    public void setColors(List<Integer> newColors) {
        colors.clear();
        if (newColors != null)
            colors.addAll(newColors);
        if (colors.isEmpty())
            colors.add(Color.GRAY);
    }

    // The members below are used by the stand-in's own PieData, Legend and PieChart.

    public List<PieEntry> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    public int getColor(int index) {
        return colors.get(index % colors.size());
    }

    public float getYValueSum() {
        float sum = 0f;
        for (PieEntry entry : entries)
            sum += entry.getY();
        return sum;
    }
}
