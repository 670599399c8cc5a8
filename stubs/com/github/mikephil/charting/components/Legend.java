/*
 * Stand-in for the chart library (MPAndroidChart, not served here): only the members this app
 * calls. See charts/BarChart for what the stand-in draws.
 */
package com.github.mikephil.charting.components;

/** Colour squares with labels under the chart. */
public class Legend {
    private boolean enabled = true;
    private LegendEntry[] entries = new LegendEntry[0];
    private float textSize = 10;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setCustom(LegendEntry[] entries) {
        this.entries = entries;
    }

    public LegendEntry[] getEntries() {
        return entries;
    }

    /** Text size in dp. */
    public void setTextSize(float size) {
        textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }
}
