/*
 * Feeds the power page with the output shares and assistance levels of one ride or trip. It
 * requests nothing itself. It subscribes to sticky TripRideDetailsHolder events, so details posted
 * before attach arrive on registration, and it keeps the latest matching details across later
 * attaches. A delayed task shows the loading state only if nothing has arrived within the grace
 * period; detach cancels it, unregisters from the bus and drops the view.
 */
package com.bosch.ebike.app.ui.activities;

import android.content.Context;
import android.os.Handler;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.model.RideDetails;
import com.bosch.ebike.app.common.model.event.TripRideDetailsHolder;
import com.bosch.ebike.app.common.ui.PresenterBase;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PowerChartPresenter implements PresenterBase<RideMapView> {

    private final ActivityListItem header;
    private RideMapView view;
    private RideDetails details;
    private EventBus eventBus;
    private Context context;
    private Handler handler;

    /**
     * Runs after the grace period and shows loading only if details are still missing.
     */
    private Runnable reloadTask = new Runnable() {
        @Override
        public void run() {
            if (!hasDetails()) {
                view.showMapLoading();
            }
        }
    };

    public PowerChartPresenter(EventBus eventBus, ActivityListItem header, Context context) {
        this.eventBus = eventBus;
        this.header = header;
        this.context = context;
    }

    @Override
    public void attach(RideMapView view) {
        this.view = view;

        // EventBus.register throws if this subscriber is already registered, hence the check.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }

        if (!hasDetails()) {
            // The handler is created once and reused on later attaches.
            if (handler == null) {
                handler = new Handler();
            }
            // postDelayed reads grace_period as milliseconds.
            int timeout = context.getResources().getInteger(R.integer.grace_period);
            handler.postDelayed(reloadTask, timeout);
        } else {
            view.hideMapLoading();
            showDetails();
        }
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
        // Holders for other ids are ignored and leave the view unchanged.
        if (rideDetails.getId() == header.getId()) {
            details = rideDetails;
            view.hideMapLoading();
            showDetails();
        }
    }

    private void showDetails() {
        // Rider and engine shares of exactly 0 and 0 are taken to mean there is no output data, and
        // the no-data layout is shown.
        if (details.getDriverConsumptionPercentage() == 0 && details.getBatteryConsumptionPercentage() == 0) {
            view.onMapReady();
        } else {
            view.showMapCenter(details.getDriverConsumptionPercentage(), details.getBatteryConsumptionPercentage());
        }

        // The output and assistance sections are decided independently, so one ring can show data
        // while the other shows its no-data layout.
        if (details.getSignificantAssistanceLevels().size() > 0) {
            view.showRoute(details.getSignificantAssistanceLevels());
        } else {
            view.clearRoute();
        }
    }

    private boolean hasDetails() {
        return details != null;
    }

}
