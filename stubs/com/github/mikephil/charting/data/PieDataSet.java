// Stand-in for MPAndroidChart's PieDataSet (com.github.mikephil.charting.data), written from the
// app's callers (PieChartManager): the slices of one pie with their colours, the gap between
// slices and the room kept around the pie.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {
    private final List<PieEntry> entries;
    private final String label;
    private final List<Integer> colors = new ArrayList<>();
    private float sliceSpace = 0f;
    private float selectionShift = 0f;

    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries != null ? entries : new ArrayList<PieEntry>();
        this.label = label;
        colors.add(Color.GRAY);
    }

    /** Gap between neighbouring slices, in dp. */
    public void setSliceSpace(float spaceDp) {
        sliceSpace = Math.max(0f, spaceDp);
    }

    /** Room kept free around the pie, in dp. */
    public void setSelectionShift(float shiftDp) {
        selectionShift = Math.max(0f, shiftDp);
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

    public float getSliceSpace() {
        return sliceSpace;
    }

    public float getSelectionShift() {
        return selectionShift;
    }

    public float getYValueSum() {
        float sum = 0f;
        for (PieEntry entry : entries)
            sum += entry.getY();
        return sum;
    }
}
