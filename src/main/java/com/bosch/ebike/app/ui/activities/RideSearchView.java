/*
 * Callbacks the presenter uses to show filtered rides, the empty message and loading.
 */
package com.bosch.ebike.app.ui.activities;

import java.util.List;

import com.bosch.ebike.app.common.model.Ride;

public interface RideSearchView {

    void showRides(List<Ride> filteredRides);

    void setEmptyMessage(boolean visible);

    void hideRides();

    void setLoadingVisible(boolean visible);
}
