/*
 * Drives the ride or trip detail map page. It asks SyncManager for the details of the header's id,
 * waits for them on the EventBus, and pushes header fields, the route and status notices to a
 * DetailsMapView. attach must come after the view exists and is paired with detach, which cancels
 * the delayed progress task, unregisters from the bus and drops the view. Once received, the
 * details object is the shared state: it decides whether the next attach reloads, which route
 * state is shown and whether the incomplete notice appears. The incomplete notice is also
 * recalculated on device change events.
 */
package com.bosch.ebike.app.ui.activities;

import android.content.Context;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.map.MapSdk;
import com.bosch.ebike.app.common.model.RideDetails;
import com.bosch.ebike.app.common.model.SyncManager;
import com.bosch.ebike.app.common.model.event.ApiErrorEvent;
import com.bosch.ebike.app.common.model.event.TripRideDetailsHolder;
import com.bosch.ebike.app.common.model.event.TripRideRenamedEvent;
import com.bosch.ebike.app.common.system.BikeInfo;
import com.bosch.ebike.app.common.system.DeviceSelector;
import com.bosch.ebike.app.common.system.event.SelectedDeviceChangedEvent;
import com.bosch.ebike.app.common.system.event.SelectedDeviceUpdatedEvent;
import com.bosch.ebike.app.common.ui.PresenterBase;
import com.bosch.ebike.app.common.util.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DetailsMapPresenter implements PresenterBase<DetailsMapView> {

    private static final String TAG = DetailsMapPresenter.class.getSimpleName();

    private final Context context;
    private final SyncManager syncManager;
    private final DeviceSelector deviceSelector;
    /**
     * Stays null until a TripRideDetailsHolder with this header's id arrives; it is never cleared
     * afterwards.
     */
    private RideDetails details;
    private DetailsMapView view;
    private final EventBus eventBus;
    private android.os.Handler handler;

    private final ActivityListItem header;

    /**
     * Runs after the grace period and shows the spinner only if details are still missing, so a
     * quick load shows no progress at all.
     */
    private Runnable reloadTask = new Runnable() {
        @Override
        public void run() {
            if (!hasDetails() && MapSdk.isSuccessful()) {
                view.showProgress();
            }
        }
    };

    public DetailsMapPresenter(EventBus eventBus, SyncManager syncManager, DeviceSelector deviceSelector,
                               Context context, ActivityListItem header) {
        this.eventBus = eventBus;
        this.syncManager = syncManager;
        this.deviceSelector = deviceSelector;
        this.context = context;
        this.header = header;
    }

    @Override
    public void attach(DetailsMapView view) {
        // The view is set before registering because a sticky TripRideDetailsHolder can be
        // delivered during register, and its handler uses the view.
        this.view = view;

        // EventBus.register throws if this subscriber is already registered, hence the check.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }

        // load ride details
        if (!hasDetails()) {
            // Rides and trips load through different SyncManager calls; both use the header id.
            if (header.getType() == ActivityListItem.ItemType.RIDE) {
                syncManager.loadRideDetails(header.getId());
            } else {
                syncManager.loadTripDetails(header.getId());
            }
            handler = new android.os.Handler();
            // postDelayed reads grace_period as milliseconds.
            int timeout = context.getResources().getInteger(R.integer.grace_period);
            handler.postDelayed(reloadTask, timeout);
        } else {
            view.hideProgress();
            showDetails(details);
        }

        // Shown independently of the details branch; with a failed SDK, showDetails shows no route
        // state at all.
        if (!MapSdk.isSuccessful()) {
            view.showMapError();
        }

        // Title, date, distance and time come from the header, so they appear before the details
        // have loaded.
        view.showTitle(AppUtils.getTitleOrDefault(context, header.getStartTime(), header.getPlace()));
        view.showDate(header.getTimeRange());
        view.showDistance(header.getDistanceText(), header.getDistanceUnit());
        view.showTime(header.getDuration(), header.getUnitLabel());

        refreshActions();

        deviceSelector.getNewDevice();
    }

    @Override
    public void detach() {
        if (handler != null) {
            handler.removeCallbacks(reloadTask);
        }

        eventBus.unregister(this);
        view = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onTripOrRideDetailsLoadedEvent(TripRideDetailsHolder event) {
        RideDetails rideDetails = event.getTripRideDetails();
        // Holders for other ids are ignored, but the incomplete notice is recalculated either way.
        if (rideDetails.getId() == header.getId()) {
            details = rideDetails;
            view.hideProgress();
            showDetails(details);
        }
        refreshActions();
    }

    private void showDetails(RideDetails details) {
        if (MapSdk.isSuccessful()) {
            Double[][][] coordinates = details.getCoordinates();

            // The distance check comes first, so a route at or above the limit is never drawn even
            // with valid coordinates. For example, 500000 shows the too-long text, while 499999
            // goes on to the coordinate check.
            if (header.getDistance() >= 500000) {
                view.showRouteTooLong();
            } else if (AppUtils.hasValidCoordinates(coordinates)) {
                view.showRoute(coordinates);
            } else {
                view.showRouteUnavailable();
            }
        }
    }

    private boolean hasDetails() {
        return details != null;
    }

    private void refreshActions() {
        view.showIncomplete(shouldShowActions());
    }

    /**
     * The notice shows only when details exist, the connected device does not match the ride's
     * display serial number, and the ride is still active (its details not final).
     */
    private boolean shouldShowActions() {
        if (!hasDetails()) {
            return false;
        }

        BikeInfo selectedDevice = deviceSelector.getSelectedDevice();
        // String.equals(null) is false, so a missing serial number on the details counts as a
        // different device.
        boolean connectedToSameDevice = deviceSelector.isConnected() &&
                (selectedDevice != null && selectedDevice.getDescription() != null &&
                        selectedDevice.getDescription().equals(details.getBuiSerialNumber()));

        if (connectedToSameDevice) {
            return false;
        }

        return !details.isValid();
    }

    /**
     * Opens the full-screen map with the loaded track. The fragment's map callbacks call it, and
     * they are registered only after details are set.
     */
    public void refreshTitle() {
        view.openFullScreenMap(details.getCoordinates());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTripOrRideDetailsLoadFailedEvent(ApiErrorEvent error) {
        if (handler != null) {
            handler.removeCallbacks(reloadTask);
        }
        view.hideProgress();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTripRenamedEvent(TripRideRenamedEvent event) {
        // The event carries a string id, so the header id is converted with String.valueOf before
        // the comparison.
        String headerId = String.valueOf(header.getId());
        if (event.getId().equals(headerId)) {
            view.showTitle(AppUtils.getTitleOrDefault(context, header.getStartTime(), event.getNewName()));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectedDeviceChangedEvent(SelectedDeviceChangedEvent event) {
        refreshActions();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectedDeviceUpdatedEvent(SelectedDeviceUpdatedEvent event) {
        refreshActions();
    }

}
