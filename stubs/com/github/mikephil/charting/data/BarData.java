/*
 * Stand-in for the chart library (MPAndroidChart, not served here): only the members this app
 * calls. See charts/BarChart for what the stand-in draws.
 */
package com.github.mikephil.charting.data;

public class BarData {
    private BarDataSet[] dataSets;
    private float barWidth = 0.85f;

    public BarData(BarDataSet... dataSets) {
        this.dataSets = dataSets;
    }

    public BarDataSet getDataSetByIndex(int index) {
        return dataSets[index];
    }

    public int getDataSetCount() {
        return dataSets.length;
    }

    /** Width of a bar as a share of the space between two x values. */
    public void setBarWidth(float width) {
        barWidth = width;
    }

    public float getBarWidth() {
        return barWidth;
    }

    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (BarDataSet set : dataSets) max = Math.max(max, set.getYMax());
        return max;
    }
}
