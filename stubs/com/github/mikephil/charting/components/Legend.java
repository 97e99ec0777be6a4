// Stand-in for MPAndroidChart's Legend (com.github.mikephil.charting.components), written from the
// app's callers (PieChartManager, GraphFragment): the legend of a pie chart. Its entries are built
// from the chart data when the chart gets its data (one per slice, in slice order, with the slice's
// label and colour, followed by one entry with no form for the data set's label when that label
// is not null), unless a custom list has been set. The stand-in PieChart draws it under the pie.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.ArrayList;
import java.util.List;

public class Legend {

    public enum LegendForm {
        /** Use the legend's form. */
        DEFAULT,
        /** No shape. */
        NONE,
        SQUARE,
        CIRCLE
    }

    private LegendEntry[] computedEntries = new LegendEntry[0];
    private LegendEntry[] customEntries = null;
    private boolean wordWrapEnabled = false;
    private float textSize = 10f;
    private float xEntrySpace = 6f;
    private LegendForm form = LegendForm.SQUARE;
    private float formSize = 8f;

    public void setWordWrapEnabled(boolean enabled) {
        wordWrapEnabled = enabled;
    }

    /** Label text size, in dp. */
    public void setTextSize(float sizeDp) {
        textSize = sizeDp;
    }

    /** Horizontal space between two entries, in dp. */
    public void setXEntrySpace(float spaceDp) {
        xEntrySpace = spaceDp;
    }

    public void setForm(LegendForm form) {
        this.form = form != null ? form : LegendForm.SQUARE;
    }

    /** Size of the shape drawn before each label, in dp. */
    public void setFormSize(float sizeDp) {
        formSize = sizeDp;
    }

    /** Replaces the entries built from the data by the given list, in its order. */
    public void setCustom(List<LegendEntry> entries) {
        customEntries = entries != null ? entries.toArray(new LegendEntry[0]) : null;
    }

    /** The entries shown: the custom list if one was set, else those built from the data. */
    public LegendEntry[] getEntries() {
        return customEntries != null ? customEntries : computedEntries;
    }

    // The members below are used by the stand-in's own PieChart.

    /** Builds the entries from the chart data; called when the chart gets new data. */
    public void computeEntries(PieData data) {
        List<LegendEntry> entries = new ArrayList<>();
        PieDataSet dataSet = data != null ? data.getDataSet() : null;
        if (dataSet != null) {
            for (int i = 0; i < dataSet.getEntries().size(); i++)
                entries.add(new LegendEntry(dataSet.getEntries().get(i).getLabel(), LegendForm.DEFAULT, dataSet.getColor(i)));
            if (dataSet.getLabel() != null)
                entries.add(new LegendEntry(dataSet.getLabel(), LegendForm.NONE, 0));
        }
        computedEntries = entries.toArray(new LegendEntry[0]);
    }

    public boolean isWordWrapEnabled() {
        return wordWrapEnabled;
    }

    public float getTextSize() {
        return textSize;
    }

    public float getXEntrySpace() {
        return xEntrySpace;
    }

    public LegendForm getForm() {
        return form;
    }

    public float getFormSize() {
        return formSize;
    }
}
