// Stand-in for MPAndroidChart's PieData (com.github.mikephil.charting.data), written from the
// app's callers (PieChartManager, GraphFragment): the data set shown by a PieChart, how its values
// are written on the slices, and the sum of its values.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.PercentFormatter;

public class PieData {
    private final PieDataSet dataSet;
    private int valueTextColor = Color.BLACK;
    private float valueTextSize = 10f;
    private PercentFormatter valueFormatter;

    public PieData(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    /** Formats the values written on the slices. */
    public void setValueFormatter(PercentFormatter formatter) {
        valueFormatter = formatter;
    }

    /** Size of the values written on the slices, in dp. */
    public void setValueTextSize(float sizeDp) {
        valueTextSize = sizeDp;
    }

    /** Sum of all slice values. */
    public float getYValueSum() {
        return dataSet != null ? dataSet.getYValueSum() : 0f;
    }

    // The members below are used by the stand-in's own Legend and PieChart.

    public PieDataSet getDataSet() {
        return dataSet;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public PercentFormatter getValueFormatter() {
        return valueFormatter;
    }
}
