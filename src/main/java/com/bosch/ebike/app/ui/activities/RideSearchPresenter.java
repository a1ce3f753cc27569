/*
 * Filters the loaded rides by a search query and sends the result to a RideSearchView. attach
 * registers with the event bus and asks the SyncManager to publish activities. The resulting
 * TripListResult event replaces the cached rides. Both that event and setQuery call updateView,
 * which uses view without a null check, so they need an attached view. detach unregisters and
 * clears the view.
 */
package com.bosch.ebike.app.ui.activities;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.bosch.ebike.app.common.model.Ride;
import com.bosch.ebike.app.common.model.SyncManager;
import com.bosch.ebike.app.common.model.event.TripListResult;
import com.bosch.ebike.app.common.ui.PresenterBase;

public class RideSearchPresenter implements PresenterBase<RideSearchView> {


    private EventBus eventBus;
    private final List<Ride> rides = new ArrayList<>();
    private SyncManager loader;
    private RideSearchView view;
    /**
     * While the query is empty, the view shows the loading state, not all the rides.
     */
    private String query = "";

    public RideSearchPresenter(EventBus eventBus, SyncManager loader) {
        this.eventBus = eventBus;
        this.loader = loader;
    }

    @Override
    public void attach(RideSearchView v) {
        this.view = v;
        // The check stops a repeated attach from registering twice, which EventBus rejects.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
        loader.publishActivities();
    }

    @Override
    public void detach() {
        eventBus.unregister(this);
        this.view = null;
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRideHeaderSearchListLoadedEvent(TripListResult event) {
        rides.clear();
        // The event's list is copied into the cache, so later queries filter this snapshot.
        rides.addAll(event.getTrips());
        updateView();
    }

    public void setQuery(String query) {
        this.query = query;
        updateView();
    }

    private void updateView() {
        // A non-empty query shows the matches, and the empty message only if there are none. An
        // empty query hides the list and shows loading.
        if (!TextUtils.isEmpty(query)) {
            final List<Ride> filteredRides = filterRides(rides, query);
            view.showRides(filteredRides);
            view.setEmptyMessage(filteredRides.isEmpty());
            view.setLoadingVisible(false);
        } else {
            view.hideRides();
            view.setLoadingVisible(true);
            view.setEmptyMessage(false);
        }
    }


    // Keeps rides where any word of the name starts with the query, ignoring case
    private static List<Ride> filterRides(List<Ride> rides, String query) {
        final List<Ride> filteredRides = new ArrayList<>();
        if (TextUtils.isEmpty(query)) {
            filteredRides.addAll(rides);
        } else {
            query = query.toLowerCase();
            for (Ride r : rides) {
                // Titles are split on single spaces. Example: the query "mo" matches "Morning
                // ride" through "Morning", but not "Lemon".
                final String[] words = r.getTitle().split(" ");
                for (String word : words) {
                    if (word.toLowerCase().startsWith(query)) {
                        filteredRides.add(r);
                        break;
                    }
                }
            }
        }
        return filteredRides;
    }
}
