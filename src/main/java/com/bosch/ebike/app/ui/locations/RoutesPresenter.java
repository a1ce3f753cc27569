/*
 * Feeds the routes screen. A sticky LocationDataList event replaces the held Route2 list, and each
 * change and each attach shows either that list or an empty state on the RoutesView. A picked
 * route is rejected as too far when its own start and destination are more than 200 km apart.
 */
package com.bosch.ebike.app.ui.locations;

import com.bosch.ebike.app.common.locations.Route2;
import com.bosch.ebike.app.common.locations.geocoding.LocationDataList;
import com.bosch.ebike.app.common.ui.PresenterBase;
import com.bosch.ebike.app.common.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RoutesPresenter implements PresenterBase<RoutesView> {

    // Maximum distance of 200.000,0 meters
    private static final float RADIUS_2_HUNDRED_KILOMETERS = 200000;
    private final EventBus eventBus;

    private RoutesView view;

    private final List<Route2> routes = new ArrayList<>();

    RoutesPresenter(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public void attachView(RoutesView view) {
        this.view = view;
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
        // Fills the view even before any list event arrives. If a sticky event was delivered
        // during register, the view is updated twice with the same data.
        updateView();
    }

    @Override
    public void detachView() {
        eventBus.unregister(this);
        this.view = null;
    }

    public void onRouteSelected(Route2 route) {
        // Measures from the route's own start to its destination, not from the rider's position.
        float distance = AppUtils.getDistanceMeters(route.getStartLatitude(), route.getStartLongitude(),
                route.getDestinationLatitude(), route.getDestinationLongitude());

        if (distance > RADIUS_2_HUNDRED_KILOMETERS) {
            view.showTooFar();
        } else {
            view.showRoute(route);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onRouteListsLoadedEvent(LocationDataList events) {
        routes.clear();
        routes.addAll(events.getItems());
        updateView();
    }

    private void updateView() {
        if (routes.isEmpty()) {
            view.showEmpty();
        } else {
            view.showRoutes(routes);
        }
    }
}
