package com.bosch.ebike.app.ui.activities;

/**
 * MVP interface representing the view of route elevation chart.
 *
 * @see ElevationChartPresenter
 */
public interface ElevationChartView {
    /** Shows a content.  */
    void showData(Double[][][] data);

    /** Shows a progress bar. */
    void showProgress();

    /** Hides the progress bar. */
    void hideProgress();
}
