package com.bosch.ebike.app.ui.activities;

/**
 * MVP interface representing the view of activity details summary (miles, average kmh, etc.).
 *
 * @see ActivityDetailsSummaryPresenter
 */
public interface ActivityDetailsSummaryView {
    /**
     * Sets information about the ride.
     *
     * @param name the name of a ride
     */
    void setTitle(String name);

    /**
     * Sets duration time value to the view.
     *
     * @param durationTime duration of the ride.
     * @param unitLabel string resource id of the text label
     */
    void setTimeValue(String durationTime, int unitLabel);

    /**
     * Sets distance value to the view.
     *
     * @param distance distance of the ride.
     * @param unitLabel string resource id of the text label
     */
    void setDistanceTimeValue(String distance, int unitLabel);

    /**
     * Shows the user the date and time range of the ride.
     *
     * @param dateRange time range of the ride
     */
    void setDate(String dateRange);

    /**
     * Shows the user the amount of energy spent during the ride.
     *
     * @param calories amount of calories burned.
     */
    void setDistanceValue(double calories);

    /**
     * Shows the user the average speed achieved during the ride.
     *
     * @param avgSpeed average ride speed.
     */
    void setAvgSpeedValue(double avgSpeed);

    /**
     * Shows the user the maximum speed achieved during the ride.
     *
     * @param maxSpeed max ride speed.
     */
    void setMaxSpeedValue(double maxSpeed);

    /**
     * Shows the user the average heart rate achieved during the ride.
     *
     * @param avgHeartRate average ride heart rate.
     */
    void setHeartRateValue(double avgHeartRate);

    /**
     * Shows the user the name of the eBike used throughout the ride.
     *
     * @param eBikeName name of the eBike
     */
    void setEbikeName(String eBikeName);

    /**
     * Shows a loading indicator.
     */
    void showProgress();

    /**
     * Hides a loading indicator.
     */
    void hideProgress();

    /**
     * Sets ascent value to the view.
     * @param ascent ascent of the ride.
     */
    void setAscentValue(Double ascent);

    /**
     * Sets descent value to the view.
     *
     * @param descent descent of the ride.
     */
    void setDescentValue(Double descent);

    /**
     * Shows the user the average cadence achieved during the ride.
     *
     * @param avgCadence average ride cadence.
     */
    void setAvgCadenceValue(double avgCadence);
}
