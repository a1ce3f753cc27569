// Stand-in for the chart library (MPAndroidChart, not served by any registry): the horizontal axis.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    private XAxisPosition mPosition = XAxisPosition.TOP;

    public enum XAxisPosition {
        TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE
    }

    public void setPosition(XAxisPosition pos) {
        mPosition = pos;
    }
}
