// Stand-in for the chart library (MPAndroidChart, not served by any registry): one value of a data set.
package com.github.mikephil.charting.data;

public class Entry {
    private float x = 0f;
    private float y = 0f;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    @Override
    public String toString() {
        return "Entry, x: " + x + " y: " + y;
    }
}
