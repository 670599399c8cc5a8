/*
 * Stand-in for HoloGraphLibrary's Bar (com.echo.holographlibrary, not served): one named, coloured
 * value of a bar graph.
 */
package com.echo.holographlibrary;

public class Bar {
    private int color = 0xFF000000;
    private String name = "";
    private float value = 0;

    public void setColor(int color) {
        this.color = color;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
