// Stand-in for MPAndroidChart's PieData (com.github.mikephil.charting.data), written from the
// app's callers (PieChartManager, GraphFragment): the data set shown by a PieChart, how its values
// are shown, and the sum of its values.
package com.github.mikephil.charting.data;


import com.github.mikephil.charting.formatter.PercentFormatter;

public class PieData {
    private final PieDataSet dataSet;

    public PieData(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    // The plain chart writes no values on its slices.
    public void setValueTextColor(int color) {
    }

    public void setValueFormatter(PercentFormatter formatter) {
    }

    public void setValueTextSize(float sizeDp) {
    }

    /** Sum of all slice values. */
    public float getYValueSum() {
        return dataSet != null ? dataSet.getYValueSum() : 0f;
    }

    // The members below are used by the stand-in's own Legend and PieChart.

    public PieDataSet getDataSet() {
        return dataSet;
    }
}
