// Stand-in for the chart library (MPAndroidChart, not served by any registry): a vertical axis.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    /** Space left above the highest and below the lowest value, in percent of the range. */
    protected float mSpacePercentTop = 10f;
    protected float mSpacePercentBottom = 10f;
    private final AxisDependency mAxisDependency;

    public enum AxisDependency {
        LEFT, RIGHT
    }

    public YAxis() {
        this(AxisDependency.LEFT);
    }

    public YAxis(AxisDependency position) {
        mAxisDependency = position;
    }

    @Override
    public void calculate(float dataMin, float dataMax) {
        float min = mCustomAxisMin ? mAxisMinimum : dataMin;
        float max = mCustomAxisMax ? mAxisMaximum : dataMax;
        float range = Math.abs(max - min);
        if (range == 0f) {
            max = max + 1f;
            min = min - 1f;
        }
        range = Math.abs(max - min);
        mAxisMinimum = mCustomAxisMin ? min : min - range / 100f * mSpacePercentBottom;
        mAxisMaximum = mCustomAxisMax ? max : max + range / 100f * mSpacePercentTop;
        mAxisRange = Math.abs(mAxisMinimum - mAxisMaximum);
    }
}
