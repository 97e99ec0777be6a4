// Stand-in for MPAndroidChart's Legend (com.github.mikephil.charting.components), written from the
// app's callers (PieChartManager, GraphFragment): the legend of a pie chart. Its entries are built
// from the chart data when the chart gets its data (one per slice, in slice order, with the slice's
// label and colour, followed by one entry with no form for the data set's label when that label
// is not null), unless a custom list has been set.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.ArrayList;
import java.util.List;

public class Legend {

    /**
     * MPAndroidChart also has LINE and EMPTY forms, which this stub lacks.
     */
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
    // The plain chart does not draw its legend (the app lists the categories itself).
    public void setWordWrapEnabled(boolean enabled) {
    }

    public void setTextSize(float sizeDp) {
    }

    public void setXEntrySpace(float spaceDp) {
    }

    public void setForm(LegendForm form) {
    }

    public void setFormSize(float sizeDp) {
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
}
