// Stand-in for the chart library (MPAndroidChart, not served by any registry): one slice value of a pie.
package com.github.mikephil.charting.data;

public class PieEntry extends Entry {
    public PieEntry(float value) {
        super(0f, value);
    }

    /** The slice value (the entry's y). */
    public float getValue() {
        return getY();
    }
}
