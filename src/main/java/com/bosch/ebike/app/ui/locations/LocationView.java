/*
 * Callbacks through which LocationPresenter draws the origin, the destination with its radius, the
 * geocoded address, destination details, progress and error states.
 */
package com.bosch.ebike.app.ui.locations;

import com.bosch.ebike.app.common.user.model.Location2;

public interface LocationView {
    void showOrigin(Location2 origin);

    void showDestinationDetails(Location2 origin, Location2 destination, String address, boolean metric);

    void showAddress(String streetName, String cityName);

    void showAddressError();

    void showDestination(Location2 destination, float radius);

    void showTooFarError();

    void showProgress();

    void showError();

    void hideError();
}
