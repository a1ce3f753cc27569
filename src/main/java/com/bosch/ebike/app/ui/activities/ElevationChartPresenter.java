/*
 * Hands a fixed three-level elevation data array, given at construction, to its view on attach.
 * onStart shows the view's progress indicator and onStop hides it.
 */
package com.bosch.ebike.app.ui.activities;

import com.bosch.ebike.app.common.ui.PresenterBase;

/**
 * {@link PresenterBase} implementation for {@link ElevationChartView}.
 *
 */
public class ElevationChartPresenter implements PresenterBase<ElevationChartView> {
    private ElevationChartView view;
    private final Double[][][] data;

    public ElevationChartPresenter(final Double[][][] data) {
        this.data = data;
    }

    public void attach(final ElevationChartView view) {
        this.view = view;
        view.showData(this.data);
    }

    public void detach() {
        this.view = null;
    }

    /**
     * onStart and onStop dereference view, so they require an attached presenter.
     */
    public void onStart() {
        this.view.showProgress();
    }

    public void onStop() {
        this.view.hideProgress();
    }
}
