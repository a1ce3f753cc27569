/*
 * Decides what the locations screen shows. It listens on an EventBus for a sticky list of saved
 * places and for position updates, and keeps both. It then tells the attached LocationsView to
 * show the list or an empty state. When a place is picked, its distance from the last known
 * position is checked against a 200 km limit, and the presenter either reports it as too far or
 * builds a navigation Route2 for the view.
 */
package com.bosch.ebike.app.ui.locations;

import android.content.Context;
import android.text.TextUtils;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.locations.Route;
import com.bosch.ebike.app.common.locations.Route2;
import com.bosch.ebike.app.common.locations.geocoding.LocationData;
import com.bosch.ebike.app.common.locations.geocoding.PlaceList;
import com.bosch.ebike.app.common.ui.PresenterBase;
import com.bosch.ebike.app.common.user.model.Location2;
import com.bosch.ebike.app.common.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LocationsPresenter implements PresenterBase<LocationsView> {

    private final static String TAG = "f";

    // Maximum distance of 200.000,0 meters
    private static final float RADIUS_2_HUNDRED_KILOMETERS = 200000;
    private final EventBus eventBus;

    private LocationsView view;
    private Context context;

    /**
     * Stays null until the first LocationData event arrives, and only onLocationSelected reads it.
     */
    private Location2 currentLocation;

    private final List<Route> destinations = new ArrayList<>();

    LocationsPresenter(Context context, EventBus eventBus) {
        this.context = context;
        this.eventBus = eventBus;
    }

    @Override
    public void attachView(LocationsView view) {
        // The view is set before registering because register delivers already-posted sticky
        // events at once, and those call updateView, which uses view.
        this.view = view;
        if(!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    @Override
    public void detachView() {
        // Unregistering first means no event can reach updateView after view is cleared.
        eventBus.unregister(this);
        this.view = null;
    }

    /**
     * The distance is checked from the position of onNewLocationEvent; until one arrives it is not
     * checked, and the route detail takes its start from the first position.
     */
    public void onLocationSelected(Route destination) {

        float distance = currentLocation == null ? 0 : AppUtils.getDistanceMeters(currentLocation.getLatitude(), currentLocation.getLongitude(),
                destination.getLatitude(), destination.getLongitude());

        // The check is strictly greater than, so a place exactly 200000 m away still starts
        // navigation, while one 200001 m away shows the too-far message.
        if (distance > RADIUS_2_HUNDRED_KILOMETERS) {
            view.showTooFar();
        } else {
            // TextUtils.isEmpty is true for a null or empty name, and either case falls back to
            // the unnamed-location string.
            String name = !TextUtils.isEmpty(destination.getName()) ? destination.getName() : context.getString(R.string.map_unnamed_location);
            // Only the destination, type and name are set here.
            Route2 route = new Route2.Builder()
                    .setDestinationLatitude(destination.getLatitude())
                    .setDestinationLongitude(destination.getLongitude())
                    .setType(Route2.RouteType.NAVIGATION)
                    .setName(name)
                    .build();
            view.startNavigation(route);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onDestinationListsLoadedEvent(PlaceList events) {
        destinations.clear();
        // The list is replaced, not merged, so each event fully defines what is shown.
        destinations.addAll(events.getPlaces());
        updateView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onNewLocationEvent(LocationData event) {
        // Only latitude and longitude are copied, and a position update does not refresh the view.
        currentLocation = new Location2.LocationBuilder()
                .setLatitude(event.getLatitude())
                .setLongitude(event.getLongitude())
                .build();
    }

    private void updateView() {
        if(destinations.isEmpty()) {
            view.showEmpty();
        } else {
            view.showDestinations(destinations);
        }
    }

    public void onLocationsEmpty() {
        // Intentionally left empty
    }

    public void onLocationTooFar() {
        // Intentionally left empty
    }
}
