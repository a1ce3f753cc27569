// Stand-in for the chart library (MPAndroidChart, not served by any registry): a point in chart values.
package com.github.mikephil.charting.utils;

public class MPPointD {
    public double x;
    public double y;

    protected MPPointD(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public static MPPointD getInstance(double x, double y) {
        // Not pooled, unlike the library.
        return new MPPointD(x, y);
    }
}
