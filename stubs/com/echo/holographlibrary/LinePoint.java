/*
 * Stand-in for HoloGraphLibrary's LinePoint (com.echo.holographlibrary, not served): one point of a
 * Line, in the graph's own units.
 */
package com.echo.holographlibrary;

public class LinePoint {
    private float x = 0;
    private float y = 0;

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }
}
