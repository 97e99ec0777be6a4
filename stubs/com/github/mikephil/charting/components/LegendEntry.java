// Stand-in for MPAndroidChart's LegendEntry (com.github.mikephil.charting.components), written
// from the app's callers (PieChartManager, GraphFragment read the fields label and formColor): one
// row of a legend.
package com.github.mikephil.charting.components;

/**
 * The library's form size and line fields are absent here.
 */
public class LegendEntry {
    /** Text of the entry; may be null or empty. */
    public String label;
    /** Shape drawn before the label; DEFAULT uses the legend's form, NONE draws none. */
    public Legend.LegendForm form;
    /** Colour of the shape, the colour of the slice the entry stands for. */
    public int formColor;

    public LegendEntry(String label, Legend.LegendForm form, int formColor) {
        this.label = label;
        this.form = form;
        this.formColor = formColor;
    }
}
