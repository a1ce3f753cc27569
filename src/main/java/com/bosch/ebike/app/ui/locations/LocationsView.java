/*
 * Screen operations that LocationsPresenter calls to start navigation or to show the destinations,
 * too-far message or empty state.
 */
package com.bosch.ebike.app.ui.locations;

import com.bosch.ebike.app.common.locations.Route;
import com.bosch.ebike.app.common.locations.Route2;

import java.util.List;

public interface LocationsView {
    void startNavigation(Route2 route);

    void showDestinations(List<Route> destinations);

    void showTooFar();

    void showEmpty();
}
