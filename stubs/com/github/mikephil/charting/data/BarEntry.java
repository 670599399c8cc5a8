/*
 * Stand-in for the chart library (MPAndroidChart, not served here): only the members this app
 * calls. See charts/BarChart for what the stand-in draws.
 */
package com.github.mikephil.charting.data;

/** One bar; a stacked bar keeps its segments, and its y value is their sum. */
public class BarEntry extends Entry {
    private float[] yVals;

    public BarEntry(float x, float[] vals, Object data) {
        super(x, sum(vals), data);
        this.yVals = vals;
    }

    public float[] getYVals() {
        return yVals;
    }

    /** The sum of the positive segments (the bar's height above zero). */
    public float getPositiveSum() {
        float sum = 0;
        for (float v : yVals) if (v > 0) sum += v;
        return sum;
    }

    /** The sum of the negative segments, as a positive number. */
    public float getNegativeSum() {
        float sum = 0;
        for (float v : yVals) if (v < 0) sum -= v;
        return sum;
    }

    private static float sum(float[] vals) {
        float sum = 0;
        for (float v : vals) sum += v;
        return sum;
    }
}
