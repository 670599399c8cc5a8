/*
 * Stand-in for the chart library (MPAndroidChart, not served here): only the members this app
 * calls. See charts/BarChart for what the stand-in draws.
 */
package com.github.mikephil.charting.components;

public class LegendEntry {
    public String label;
    public int formColor;
}
