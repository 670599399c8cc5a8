/*
 * Stand-in for the chart library (MPAndroidChart, not served here): only the members this app
 * calls. See charts/BarChart for what the stand-in draws.
 */
package com.github.mikephil.charting.components;

/** A text drawn at a position of the chart; empty text draws nothing. */
public class Description {
    private String text = "";
    private float x;
    private float y;

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
