// Stand-in for the chart library (MPAndroidChart, not served by any registry): the slices of a pie.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet extends DataSet<PieEntry> {
    private float mSliceSpace = 0f;

    public PieDataSet(List<PieEntry> yVals, String label) {
        super(yVals, label);
    }

    /** Space between slices in dp, at most 20. */
    public void setSliceSpace(float spaceDp) {
        // Stays in dp; the library stores pixels.
        mSliceSpace = Math.max(0f, Math.min(20f, spaceDp));
    }

    /** Sum of all slice values. */
    public float getYValueSum() {
        float sum = 0f;
        for (PieEntry e : mValues) {
            sum += e.getValue();
        }
        return sum;
    }
}
