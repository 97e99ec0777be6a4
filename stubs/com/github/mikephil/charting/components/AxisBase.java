// Stand-in for MPAndroidChart's AxisBase (com.github.mikephil.charting.components), written from
// the app's callers: it only appears as a parameter type of PercentFormatter.getFormattedValue.
// A pie chart has no axes, so the stand-in PieChart always passes null.
package com.github.mikephil.charting.components;

/**
 * Empty here, unlike MPAndroidChart's AxisBase, which holds the axis settings.
 */
public abstract class AxisBase {
}
