/*
 * Stand-in for the chart library (MPAndroidChart, not served here): only the members this app
 * calls. See charts/BarChart for what the stand-in draws.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.List;

public class BarDataSet {
    private List<BarEntry> entries;
    private String label;
    private int[] colors = { 0xFF000000 };
    private float valueTextSize = 10;
    private IValueFormatter valueFormatter;

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    /** Colours of the stack segments, in segment order. */
    public void setColors(int... colors) {
        this.colors = colors;
    }

    public int[] getColors() {
        return colors;
    }

    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setValueFormatter(IValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public IValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public int getEntryCount() {
        return entries.size();
    }

    public BarEntry getEntryForIndex(int index) {
        return entries.get(index);
    }

    /** Lowest value: minus the largest negative stack (0 when nothing is negative). */
    public float getYMin() {
        float min = Float.MAX_VALUE;
        for (BarEntry e : entries) min = Math.min(min, -e.getNegativeSum());
        return min;
    }

    /** Highest value: the largest positive stack. */
    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (BarEntry e : entries) max = Math.max(max, e.getPositiveSum());
        return max;
    }
}
