/*
 * Stand-in for the chart library (MPAndroidChart, not served here): only the members this app
 * calls. See charts/BarChart for what the stand-in draws.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private boolean drawZeroLine;
    private float axisMinimum = Float.NaN;

    public void setDrawZeroLine(boolean drawZeroLine) {
        this.drawZeroLine = drawZeroLine;
    }

    public boolean isDrawZeroLineEnabled() {
        return drawZeroLine;
    }

    /** Starting at zero is a minimum of 0; otherwise the minimum follows the data. */
    public void setStartAtZero(boolean startAtZero) {
        axisMinimum = startAtZero ? 0 : Float.NaN;
    }

    public void setAxisMinValue(float min) {
        axisMinimum = min;
    }

    /** The axis' lowest value given the data's lowest. */
    public float getAxisMinimum(float dataMin) {
        return Float.isNaN(axisMinimum) ? dataMin : axisMinimum;
    }
}
