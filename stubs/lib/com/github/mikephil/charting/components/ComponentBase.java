// Stand-in for the chart library (MPAndroidChart, not served by any registry): common settings of chart parts.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase {
    protected boolean mEnabled = true;
    protected float mTextSize = 10f;
    protected int mTextColor = Color.BLACK;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /** Text size in dp. */
    public void setTextSize(float size) {
        // Library clamps to 6-24, then stores pixels.
        mTextSize = size;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

}
