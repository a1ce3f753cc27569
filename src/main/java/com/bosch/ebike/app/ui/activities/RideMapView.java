package com.bosch.ebike.app.ui.activities;

import com.bosch.ebike.app.common.model.AssistanceLevel;

import java.util.List;

/**
 * MVP interface representing the UI part of the map view.
 */
public interface RideMapView {
    /**
     * Shows the ride map.
     *
     * @param mapCenterLat initial map center latitude
     * @param mapCenterLng initial map center longitude
     */
    void showMapCenter(double mapCenterLat, double mapCenterLng);

    /**
     * Shows the time share of each assistance level.
     *
     * @param assistanceLevels the ride's assistance levels
     */
    void showRoute(List<AssistanceLevel> assistanceLevels);

    /** A loading indicator will be displayed. */
    void showMapLoading();

    /** A loading indicator will be hidden. */
    void hideMapLoading();

    /** Publish the map ready. */
    void onMapReady();

    /** Clears the route on a map. */
    void clearRoute();
}
