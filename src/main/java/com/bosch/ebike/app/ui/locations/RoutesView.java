/*
 * Screen operations that RoutesPresenter calls to show one route, the list, an empty state or the
 * too-far message.
 */
package com.bosch.ebike.app.ui.locations;

import com.bosch.ebike.app.common.locations.Route2;

import java.util.List;

public interface RoutesView {
    void showRoute(Route2 route);

    void showRoutes(List<Route2> routes);

    void showEmpty();

    void showTooFar();
}
