// Stand-in for the chart library (MPAndroidChart, not served by any registry): a highlighted value.
package com.github.mikephil.charting.highlight;

public class Highlight {
    private final float mX;
    private final float mY;
    private final int mDataSetIndex;
    private final int mStackIndex;

    public Highlight(float x, int dataSetIndex, int stackIndex) {
        mX = x;
        mY = Float.NaN;
        mDataSetIndex = dataSetIndex;
        mStackIndex = stackIndex;
    }

    /** The x value; for a pie chart, the index of the slice. */
    public float getX() {
        return mX;
    }

    @Override
    public String toString() {
        return "Highlight, x: " + mX + ", y: " + mY + ", dataSetIndex: " + mDataSetIndex + ", stackIndex: " + mStackIndex;
    }
}
