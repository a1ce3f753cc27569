package com.bosch.ebike.app.ui.activities;

import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.model.Ride;
import com.bosch.ebike.app.common.model.Trip;

import java.util.List;
import java.util.Map;

/**
 * MVP interface representing the UI part of the ride list.
 *
 * @see ActivityListPresenter
 */
public interface ActivityListView {
    /**
     * Displays a list of {@link Ride} objects that are passed to the view.
     *
     * @param tripList a list of {@link Trip} objects to be displayed
     * @param rideMap a list of {@link Ride} objects to be displayed
     */
    void showRides(List<Trip> tripList, Map<Long, List<Ride>> rideMap);

    /**
     * Displays an error regarding not being able to delete the {@link Ride}.
     */
    void showDeleteError(ErrorCode errorCode);

    /**
     * Displays a message regarding the unavailable ride list.
     *
     * @param emptyVisible whether the message should be visible
     */
    void setEmptyVisible(boolean emptyVisible);

    /**
     * Shows or hides the list's trip hint.
     */
    void setListLoading(boolean shown);

    /**
     * Opens the ride search list.
     */
    void openRideSearch();

    /**
     * Shows or hides the list's mobile hint.
     */
    void setListEmpty(boolean shown);

    void openHelp();

    void setRefreshFailed(boolean shown);

    /**
     * Starts periodic last-sync text updates; restarting replaces any running one.
     */
    void startLastSyncUpdater();

    void stopLastSyncUpdater();

    void updateLastSyncText();

    void showProgress();

    void hideProgress();
}
