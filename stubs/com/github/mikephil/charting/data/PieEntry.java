// Stand-in for MPAndroidChart's PieEntry (com.github.mikephil.charting.data), written from the
// app's callers (PieChartManager): one slice, its value and its label.
package com.github.mikephil.charting.data;

public class PieEntry {
    private final float y;
    private final String label;

    public PieEntry(float value, String label) {
        this.y = value;
        this.label = label;
    }

    /** The slice value (used by the stand-in's own PieData/PieChart). */
    public float getY() {
        return y;
    }

    /** The slice label (used by the stand-in's own Legend/PieChart). */
    public String getLabel() {
        return label;
    }
}
