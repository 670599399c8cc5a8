/*
 * Stand-in for HoloGraphLibrary's Line (com.echo.holographlibrary, not served): the points of one
 * line of a LineGraph, in the order they are drawn, with its colour.
 */
package com.echo.holographlibrary;

import java.util.ArrayList;

public class Line {
    private final ArrayList<LinePoint> points = new ArrayList<LinePoint>();
    private int color = 0xFF000000;
    private boolean showingPoints = true;

    public ArrayList<LinePoint> getPoints() {
        return points;
    }

    public void addPoint(LinePoint point) {
        points.add(point);
    }

    public void removeFirstPoint() {
        if (!points.isEmpty()) {
            points.remove(0);
        }
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isShowingPoints() {
        return showingPoints;
    }

    public void setShowingPoints(boolean showingPoints) {
        this.showingPoints = showingPoints;
    }
}
