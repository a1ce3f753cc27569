/*
 * Display operations that DetailsMapPresenter calls and DetailsMapFragment implements; each
 * integer unitLabel is a string resource id that the fragment passes to TextView.setText.
 */
package com.bosch.ebike.app.ui.activities;

public interface DetailsMapView {

    void showTitle(String title);

    void showTime(String duration, int unitLabel);

    void showDistance(String distance, int unitLabel);

    void showDate(String datePeriod);

    void showProgress();

    void hideProgress();

    void showMapError();

    void showIncomplete(boolean show);

    void showRoute(Double[][][] coordinates);

    void showRouteUnavailable();

    void showRouteTooLong();

    void openFullScreenMap(Double[][][] coordinates);

}
