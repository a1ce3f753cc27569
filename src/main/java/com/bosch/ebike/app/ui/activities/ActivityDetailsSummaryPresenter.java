/*
 * Drives the ride summary view from a list header, the loaded ride details and bike events. attach
 * shows the header fields at once and registers on the EventBus. It then either shows the details
 * it already holds or starts a grace-period timer that shows a progress indicator if details are
 * still missing. A matching TripRideDetailsHolder fills in the statistics and starts the bike-name
 * lookup. Bike events then supply the device name. rideDetails is the shared state that decides
 * whether details are shown and which bike events count.
 */
package com.bosch.ebike.app.ui.activities;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.model.RideDetails;
import com.bosch.ebike.app.common.model.event.TripRideDetailsHolder;
import com.bosch.ebike.app.common.model.event.TripRideRenamedEvent;
import com.bosch.ebike.app.common.system.Bike;
import com.bosch.ebike.app.common.system.DeviceSyncManager;
import com.bosch.ebike.app.common.system.event.BikeAddedEvent;
import com.bosch.ebike.app.common.system.event.BikeSelectedEvent;
import com.bosch.ebike.app.common.system.event.BikeUpdatedEvent;
import com.bosch.ebike.app.common.ui.PresenterBase;
import com.bosch.ebike.app.common.util.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * {@link PresenterBase} implementation for {@link ActivityDetailsSummaryView}.
 *
 */
public class ActivityDetailsSummaryPresenter implements PresenterBase<ActivityDetailsSummaryView> {
    private final DeviceSyncManager systemStatus;
    private final EventBus eventBus;
    private final Context context;
    private final ActivityListItem header;

    private RideDetails rideDetails;
    private String bikeName;
    private ActivityDetailsSummaryView view;
    private Handler handler;
    /**
     * Despite its name, this task shows the progress indicator, and only when no details have
     * arrived by the time the grace period ends.
     */
    private Runnable hideProgressTask = new Runnable() {
        @Override
        public void run() {
            if (!hasTrip()) {
                view.showProgress();
            }
        }
    };

    public ActivityDetailsSummaryPresenter(DeviceSyncManager systemStatus, EventBus eventBus, Context context,
                                           ActivityListItem header) {
        this.systemStatus = systemStatus;
        this.eventBus = eventBus;
        this.context = context;
        this.header = header;
    }

    public void attach(ActivityDetailsSummaryView view) {
        this.view = view;
        // The guard avoids registering twice. The details handler is sticky, so EventBus may
        // deliver a held TripRideDetailsHolder during this call, before the header fields below
        // are set.
        if (!this.eventBus.isRegistered(this)) {
            this.eventBus.register(this);
        }
        view.setTitle(AppUtils.getTitleOrDefault(context, header.getStartTime(), header.getPlace()));
        view.setDate(header.getTimeRange());
        view.setDistanceTimeValue(header.getDistanceText(), header.getDistanceUnit());
        view.setTimeValue(header.getDuration(), header.getUnitLabel());

        // rideDetails may already be set, either from an earlier attach or from a sticky event
        // delivered while registering. In that case the details are shown directly and no timer is
        // started.
        if (hasTrip()) {
            // Details are already loaded.
            view.hideProgress();
            showDetails();
        } else {
            if (handler == null) {
                // The Handler is created once and reused across attaches. It is bound to the
                // looper of the thread that first calls attach.
                handler = new Handler();
            }
            // The delay comes from the grace_period integer resource and is used as milliseconds.
            int millis = this.context.getResources().getInteger(R.integer.grace_period);
            handler.postDelayed(hideProgressTask, millis);
        }
    }

    public void detach() {
        if (handler != null) {
            // Removing the callback keeps the delayed task from running after view is set to null.
            handler.removeCallbacks(hideProgressTask);
        }
        eventBus.unregister(this);
        this.view = null;
    }

    private void showTripName() {
        // Without details or with an empty serial number, the bike name is cleared so the view
        // shows "-". Otherwise the serial is passed to publishDevice.
        String serialNumber = null;
        if (rideDetails != null) {
            serialNumber = rideDetails.getBuiSerialNumber();
        }
        if (!TextUtils.isEmpty(serialNumber)) {
            this.systemStatus.publishDevice(serialNumber);
        } else {
            bikeName = null;
            updateBikeView();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBikeLoadedEvent(BikeSelectedEvent event) {
        // A null bike keeps the previous name but still refreshes the view. No serial match is
        // checked here.
        if (event.getBike() != null) {
            bikeName = event.getBike().getDeviceName();
        }
        updateBikeView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBikeUpdatedEvent(BikeUpdatedEvent event) {
        updateBikeName(event.getCurrent());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBikeAddedEvent(BikeAddedEvent event) {
        updateBikeName(event.getBike());
    }

    private void updateBikeName(Bike bike) {
        // Only a bike whose serial number equals the loaded ride's BUI serial renames the display.
        // Nothing happens while details are still missing.
        if (rideDetails != null && TextUtils.equals(bike.getSerialNumber(), rideDetails.getBuiSerialNumber())) {
            bikeName = bike.getDeviceName();
            updateBikeView();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onTripOrRideDetailsLoadedEvent(final TripRideDetailsHolder tripRideDetailsHolder) {
        final RideDetails details = tripRideDetailsHolder.getTripRideDetails();
        // Details for a different activity are ignored. Otherwise rideDetails must be set before
        // showDetails and showTripName, because both read it.
        if (details.getId() == header.getId()) {
            view.hideProgress();
            rideDetails = details;
            showDetails();
            showTripName();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTripRenamedEvent(TripRideRenamedEvent event) {
        // The event carries a string id, so the numeric header id is converted to a string; for
        // example, id 42 is compared as "42". The new name replaces the place in the title, and
        // the start time is kept.
        String rideId = String.valueOf(header.getId());
        if (TextUtils.equals(event.getId(), rideId)) {
            view.setTitle(AppUtils.getTitleOrDefault(context, header.getStartTime(), event.getNewName()));
        }
    }

    private void showDetails() {
        // Called before details arrive, this does nothing. Calories are passed through
        // setDistanceValue.
        if (rideDetails != null) {
            view.setAscentValue(rideDetails.getElevationGain());
            view.setDescentValue(rideDetails.getElevationLoss());
            view.setMaxSpeedValue(rideDetails.getMaxSpeed());
            view.setHeartRateValue(rideDetails.getAvgHeartRate());
            view.setDistanceValue(rideDetails.getCalories());
            view.setAvgSpeedValue(rideDetails.getAvgSpeed());
            view.setAvgCadenceValue(rideDetails.getAvgCadence());
        }
    }

    private void updateBikeView() {
        // Runs only from event handlers and showTripName, which are reached while attached, so
        // view is set.
        view.setEbikeName(bikeName);
    }

    private boolean hasTrip() {
        return this.rideDetails != null;
    }
}
