// Stand-in for the chart library (MPAndroidChart, not served by any registry): a line chart's data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet extends IDataSet<Entry> {
    float getLineWidth();
}
