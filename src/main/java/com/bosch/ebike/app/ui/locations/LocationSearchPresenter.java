/*
 * Keeps the latest position from sticky location events and runs a place search for each typed
 * query, showing the results as suggestions. It also builds navigation routes from that position.
 * The typed text is held in a field so that a late search answer can be checked against what the
 * user typed last. Home and work buttons are enabled on attach from the current user's addresses.
 * Every route goes through buildRoute, which rejects a missing position or a destination beyond
 * the distance limit. updateQuery and the click handlers use the view directly, so they must only
 * be called between attach and detach.
 */
package com.bosch.ebike.app.ui.locations;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.locations.Route2;
import com.bosch.ebike.app.common.locations.UserPlace;
import com.bosch.ebike.app.common.locations.geocoding.LocationData;
import com.bosch.ebike.app.common.map.MapSdk;
import com.bosch.ebike.app.common.ui.PresenterBase;
import com.bosch.ebike.app.common.user.User;
import com.bosch.ebike.app.common.user.UserManager;
import com.bosch.ebike.app.common.user.model.Address;
import com.bosch.ebike.app.common.user.model.Location2;
import com.bosch.ebike.app.common.util.AppUtils;
import com.bosch.ebike.app.ui.locations.items.AddressItem;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Searches destinations as the user types and turns a chosen place, or the user's home or work
 * address, into a route from the current position.
 */
public class LocationSearchPresenter implements PresenterBase<LocationSearchView> {

    // Maximum distance of 200.000,0 meters, as in the other location presenters
    private static final float RADIUS_2_HUNDRED_KILOMETERS = 200000;

    private final EventBus eventBus;
    private final UserManager userManager;
    private final Context context;

    private LocationSearchView view;
    private Location2 currentLocation;
    /**
     * Starts empty, so an attach before any typing shows an empty suggestion list. After each
     * updateQuery call it holds the trimmed text of that call.
     */
    private String query = "";

    public LocationSearchPresenter(EventBus eventBus, UserManager userManager, Context context) {
        this.eventBus = eventBus;
        this.userManager = userManager;
        this.context = context;
    }

    @Override
    public void attach(LocationSearchView view) {
        this.view = view;
        // Avoids a second registration, which EventBus rejects with an exception, when attach runs
        // again without a detach in between.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
        view.setHomeEnabled(getHomeLocation() != null);
        view.setWorkEnabled(getWorkLocation() != null);
        // The saved query is restored with an empty list. Earlier search results are not kept.
        view.showSuggestions(query, Collections.<AddressItem>emptyList());
    }

    @Override
    public void detach() {
        eventBus.unregister(this);
        view = null;
    }

    /** Sticky, so the last known position arrives right after register. */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onNewLocationEvent(LocationData location) {
        // Only latitude and longitude are copied into the position that becomes each route's
        // start.
        currentLocation = new Location2.LocationBuilder()
                .setLatitude(location.getLatitude())
                .setLongitude(location.getLongitude())
                .build();
    }

    public void updateQuery(Editable editable) {
        // Null input counts as empty. Because the text is trimmed, input of only spaces clears the
        // list instead of starting a search.
        final String text = editable != null ? editable.toString().trim() : "";
        query = text;

        if (TextUtils.isEmpty(text)) {
            view.hideSearching();
            view.clearSuggestions();
            view.showSuggestions(text, Collections.<AddressItem>emptyList());
            return;
        }

        view.showSearching();
        // text is captured as final so the callback can compare it with query. If the user types
        // "ber" and then "berl", the answer for "ber" arrives while query is "berl" and is
        // discarded.
        MapSdk.search(text, new MapSdk.SearchCallback() {
            @Override
            public void onSearchDone(List<UserPlace> results) {
                // Answers to an older query or arriving after detach are dropped.
                if (view == null || !text.equals(query)) {
                    return;
                }
                view.hideSearching();
                view.clearSuggestions();

                List<AddressItem> items = new ArrayList<>();
                for (UserPlace place : results) {
                    items.add(new AddressItem(place));
                }
                view.showSuggestions(text, items);
                // An empty result still replaces the old suggestions before the error call, so
                // places from an earlier query do not stay on screen.
                if (items.isEmpty()) {
                    view.showRouteTooLongError();
                }
            }
        });

        // MapSdk.search never answers a failed search; without a network that is the likely
        // outcome, so it is reported at once.
        if (!AppUtils.isNetworkConnected(context)) {
            // The view documents clearSuggestions as hiding the searching indicator that
            // showSearching turned on above.
            view.clearSuggestions();
            view.showUpdateGooglePlay();
        }
    }

    /** Builds the route from the current position to the chosen place. */
    public void computeBounds(AddressItem item) {
        // The subtitle is used as the route name. An empty subtitle falls back to the
        // unnamed-location string inside buildRoute.
        Route2 route = buildRoute(item.getLatitude(), item.getLongitude(), item.getSubtitle());
        if (route != null) {
            view.showRoute(route);
        }
    }

    public void onHomeLocationClicked() {
        Location2 home = getHomeLocation();
        if (home != null) {
            Route2 route = buildRoute(home.getLatitude(), home.getLongitude(), context.getString(R.string.map_home));
            if (route != null) {
                view.showSavedRoute(route);
            }
        }
    }

    public void onWorkLocationClicked() {
        Location2 work = getWorkLocation();
        if (work != null) {
            Route2 route = buildRoute(work.getLatitude(), work.getLongitude(), context.getString(R.string.map_work));
            if (route != null) {
                view.showSavedRoute(route);
            }
        }
    }

    /** Null (and an error shown) without a current position or when the destination is too far. */
    private Route2 buildRoute(double latitude, double longitude, String name) {
        if (currentLocation == null) {
            view.showLocationError();
            return null;
        }

        // The check is strictly greater than the limit. A destination 200000 m away is accepted,
        // while one 200001 m away shows the too-far error.
        float distance = AppUtils.getDistanceMeters(currentLocation.getLatitude(), currentLocation.getLongitude(),
                latitude, longitude);
        if (distance > RADIUS_2_HUNDRED_KILOMETERS) {
            view.showTooFarError();
            return null;
        }

        // The start is the position at the time of the call. Later location events do not move a
        // route that is already built.
        return new Route2.Builder()
                .setStartLatitude(currentLocation.getLatitude())
                .setStartLongitude(currentLocation.getLongitude())
                .setDestinationLatitude(latitude)
                .setDestinationLongitude(longitude)
                .setType(Route2.RouteType.NAVIGATION)
                .setName(!TextUtils.isEmpty(name) ? name : context.getString(R.string.map_unnamed_location))
                .build();
    }

    private Location2 getHomeLocation() {
        User user = userManager.getCurrentUser();
        // Without a current user, both shortcut buttons are disabled on attach and their clicks do
        // nothing.
        return user != null ? toLocation(user.getHomeAddress()) : null;
    }

    private Location2 getWorkLocation() {
        User user = userManager.getCurrentUser();
        return user != null ? toLocation(user.getWorkAddress()) : null;
    }

    private static Location2 toLocation(Address address) {
        if (address == null || address.getLocation() == null) {
            return null;
        }
        Location2 location = address.getLocation();
        // Both coordinates are objects that can be null. A location missing either one counts as
        // no address, so buildRoute never unboxes a null value.
        return location.getLatitude() != null && location.getLongitude() != null ? location : null;
    }
}
