// Stand-in for MPAndroidChart's PercentFormatter (com.github.mikephil.charting.formatter), written
// from the app's callers (PieChartManager subclasses it and overrides getFormattedValue). The
// stand-in PieChart writes no values on its slices, so it calls no formatter.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

import java.text.DecimalFormat;

public class PercentFormatter {
    private final DecimalFormat format = new DecimalFormat("#,##0.0");

    /** One decimal and a percent sign, for example 12.5 gives "12.5 %". */
    public String getFormattedValue(float value, AxisBase axis) {
        return format.format(value) + " %";
    }
}
