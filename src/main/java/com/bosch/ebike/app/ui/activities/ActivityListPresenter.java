/*
 * Keeps the trip list and rides-by-trip map for the list screen and feeds them to an
 * ActivityListView. attach shows progress, registers on the EventBus and asks the repository to
 * refresh trips. The list is then filled by the TimestampedTripData and TripData events. A refresh
 * counter cycles 0, 1, 2 with each swipe; the refresh and search hints can only be true when it is
 * 2, and it is saved and restored by the fragment. View-calling methods require an attached view;
 * events only arrive while registered, between attach and detach.
 */
package com.bosch.ebike.app.ui.activities;

import android.content.Context;

import com.bosch.ebike.app.common.model.Ride;
import com.bosch.ebike.app.common.model.SyncManager;
import com.bosch.ebike.app.common.model.Trip;
import com.bosch.ebike.app.common.model.event.BooleanHolder;
import com.bosch.ebike.app.common.model.event.RideRequest;
import com.bosch.ebike.app.common.model.event.TextValue;
import com.bosch.ebike.app.common.model.event.TimestampedTripData;
import com.bosch.ebike.app.common.model.event.TripData;
import com.bosch.ebike.app.common.system.DeviceSelector;
import com.bosch.ebike.app.common.ui.PresenterBase;
import com.bosch.ebike.app.common.util.PreferenceStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * {@link PresenterBase} implementation for {@link ActivityListView}.
 *
 */
public class ActivityListPresenter implements PresenterBase<ActivityListView> {
    private static final String TAG = "q";

    /**
     * These collections are cleared and refilled on each update, and the same instances are passed
     * to the view every time.
     */
    private final List<Trip> rides = new ArrayList<>();
    private final Map<Long, List<Ride>> rideMap = new HashMap<>();

    private final EventBus eventBus;
    private final SyncManager rideRepository;
    private final DeviceSelector systemState;

    private final Context context;
    private ActivityListView view;
    /**
     * The counter is 0, 1 or 2 after any cycle; the constructor takes whatever value the fragment
     * restored.
     */
    private int refreshCounter;

    public ActivityListPresenter(EventBus eventBus, SyncManager rideRepository,
                                 DeviceSelector systemState, Context context,
                                 int refreshCounter) {
        this.eventBus = eventBus;
        this.rideRepository = rideRepository;
        this.systemState = systemState;
        this.context = context;
        this.refreshCounter = refreshCounter;
    }

    public void attach(ActivityListView view) {
        this.view = view;
        // The empty text is hidden and progress is shown until the first trip data arrives.
        view.setEmptyVisible(false);
        view.showProgress();
        if (!this.eventBus.isRegistered(this)) {
            this.eventBus.register(this);
        }
        rideRepository.refreshTrips();
    }

    public void detach() {
        this.eventBus.unregister(this);
        this.view = null;
    }

    public void onStart() {

    }

    public void onStop() {

    }

    void bindView() {
        // bindView and unbindView are paired with resume and pause, so the ticker runs only while
        // visible.
        view.startLastSyncUpdater();
        view.setListLoading(shouldShowRefreshHint());
        view.setListEmpty(shouldShowSearchHint());
    }

    void unbindView() {
        view.stopLastSyncUpdater();
    }

    public int getRefreshCounter() {
        return refreshCounter;
    }

    public boolean hasRides() {
        return !rides.isEmpty();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTripRideHeaderListsUpdatedEvent(TripData tripRideHeaderListsHolder) {
        view.setRefreshFailed(false);
        // An update event also clears any earlier refresh-failed message.
        updateRides(tripRideHeaderListsHolder.getTrips(), tripRideHeaderListsHolder.getTripsByDate());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTripRideHeaderListsLoadedEvent(TimestampedTripData tripRideHeaderListsHolder) {
        // Only the loaded event hides the progress indicator shown in attach.
        view.hideProgress();
        updateRides(tripRideHeaderListsHolder.getTrips(), tripRideHeaderListsHolder.getTripsByDate());
    }

    private void updateRides(List<Trip> tripList, Map<Long, List<Ride>> rideMap) {
        // The lists are replaced wholesale. After showRides, the empty text, last-sync label and
        // refresh hint are updated from the new contents.
        rides.clear();
        rides.addAll(tripList);
        this.rideMap.clear();
        this.rideMap.putAll(rideMap);
        view.showRides(rides, this.rideMap);
        view.setEmptyVisible(rides.isEmpty());
        view.updateLastSyncText();
        view.setListLoading(shouldShowRefreshHint());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTripRideHeaderListsUpdateFailedEvent(BooleanHolder holder) {
        view.setRefreshFailed(holder.getValue());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRideDeletedEvent(TextValue rideId) {
        // After a deletion, the list is refreshed only when the repository is online.
        if (!rideRepository.isOffline()) {
            rideRepository.refreshAll();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteRideFailedEvent(RideRequest request) {
        view.showDeleteError(request.getErrorCode());
    }

    public boolean shouldShowRefreshHint() {
        // The refresh hint needs all of these: an offline repository, no connected device, at
        // least one known device, the new-rides-fetch flag unset, and the counter at 2.
        if (rideRepository.isOffline()
                && !systemState.isConnected()
                && systemState.hasDevices()) {
            if (PreferenceStorage.isNewRidesFetch(context)) {
                return false;
            }
            return refreshCounter == 2;
        }
        return false;
    }

    public boolean shouldShowSearchHint() {
        // The search hint needs an online repository and the counter at 2.
        return !rideRepository.isOffline() && refreshCounter == 2;
    }

    public void openSearch() {
        view.openRideSearch();
    }

    public void cycleRefreshCounter() {
        // The counter wraps after 2; for example, 2 becomes 3 and is reset to 0. The hints can
        // therefore only show on every third swipe, and both are recomputed right after the
        // optional refresh.
        refreshCounter++;
        if (refreshCounter >= 3) {
            refreshCounter = 0;
        }
        if (!rideRepository.isOffline()) {
            rideRepository.refreshAll();
        }
        view.setListLoading(shouldShowRefreshHint());
        view.setListEmpty(shouldShowSearchHint());
    }

    public void openHelp() {
        view.openHelp();
    }
}
