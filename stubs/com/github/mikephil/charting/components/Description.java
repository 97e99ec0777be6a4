// Stand-in for MPAndroidChart's Description (com.github.mikephil.charting.components), written
// from the app's callers: it only appears as the parameter type of PieChart.setDescription, which
// the app calls with null to have no description. The stand-in PieChart draws no description.
package com.github.mikephil.charting.components;

/**
 * Empty here, unlike MPAndroidChart's Description, which holds text and position.
 */
public class Description {
}
