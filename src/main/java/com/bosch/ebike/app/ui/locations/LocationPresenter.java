/*
 * Drives a destination-picking screen. attach registers the presenter on the EventBus, asks the
 * device-sync manager to publish the selected bike's owner, starts reverse geocoding of the
 * current destination and draws destination and origin on the LocationView. Geocoding results and
 * failures arrive later as Place2 or LocationError events on the main thread and fill the address
 * string. showDestinationSummary passes that address on together with the metric flag, which a
 * BikeSelectedEvent sets. updateDestination rejects points too far from the fixed origin;
 * otherwise it replaces destination and radius and geocodes again. The view must be attached
 * before any method or event touches it, and detach clears it.
 */
package com.bosch.ebike.app.ui.locations;

import android.text.TextUtils;

import com.bosch.ebike.app.common.locations.LocationGeocoder;
import com.bosch.ebike.app.common.locations.geocoding.LocationError;
import com.bosch.ebike.app.common.locations.geocoding.Place2;
import com.bosch.ebike.app.common.system.Bike;
import com.bosch.ebike.app.common.system.BikeInfo;
import com.bosch.ebike.app.common.system.DeviceSelector;
import com.bosch.ebike.app.common.system.DeviceSyncManager;
import com.bosch.ebike.app.common.system.event.BikeSelectedEvent;
import com.bosch.ebike.app.common.ui.PresenterBase;
import com.bosch.ebike.app.common.user.model.Location2;
import com.bosch.ebike.app.common.util.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LocationPresenter implements PresenterBase<LocationView> {

    private static final String logTag = "a";
    /**
     * Fixed for the presenter's lifetime; every distance check in updateDestination measures from
     * it.
     */
    private final Location2 origin;
    private final LocationGeocoder destinationStore;
    private final EventBus eventBus;
    private final DeviceSyncManager settings;
    private final DeviceSelector bikeProvider;
    private LocationView view;
    private Location2 destination;
    private String address;
    /**
     * Stays false until a BikeSelectedEvent with a non-null bike arrives; then it takes that
     * bike's isSPedelec value.
     */
    private boolean metric;
    private float radius;

    public LocationPresenter(EventBus eventBus, DeviceSyncManager settings, DeviceSelector bikeProvider, Location2 destination,
                             Location2 origin, LocationGeocoder destinationStore, float radius) {
        this.eventBus = eventBus;
        this.settings = settings;
        this.bikeProvider = bikeProvider;
        this.destination = destination;
        this.origin = origin;
        this.destinationStore = destinationStore;
        this.radius = radius;
    }

    public void attach(LocationView view) {
        this.view = view;

        // Guarded so that attaching again without detaching does not register the same subscriber
        // twice.
        if (!eventBus.isRegistered(this)) eventBus.register(this);
        BikeInfo bike = bikeProvider.getSelectedDevice();
        if (bike != null && bike.getOwner() != null) settings.publishDevice(bike.getOwner());
        destinationStore.reverseGeocode(destination);
        view.showDestination(destination, radius);
        view.showOrigin(origin);
    }

    public void detach() {
        eventBus.unregister(this);
        view = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddressLoadedEvent(Place2 place) {
        view.showAddress(place.getName(), place.getRegion());
        // Example: name "Main St" and region "Old Town" give "Main St, Old Town"; an empty or null
        // region gives just "Main St".
        address = place.getName() + (TextUtils.isEmpty(place.getRegion()) ? "" : ", " + place.getRegion());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddressLoadFailedEvent(LocationError error) {
        address = "";
        view.showAddressError();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBikeLoadedEvent(BikeSelectedEvent event) {
        final Bike bike = event.getBike();
        if (bike != null) {
            this.metric = bike.isSPedelec();
        }
    }

    public void updateDestination(Location2 destination, float radius) {
        float distance = AppUtils.getDistanceMetersBetweenModels(origin, destination);

        // Example: a distance of 250000 exceeds the limit, so only the error shows and the
        // previous destination, radius and address stay; exactly 200000 is still accepted.
        if (distance > 200000) {
            view.showTooFarError();
        } else {
            this.destination = destination;
            this.radius = radius;
            this.destinationStore.reverseGeocode(destination);
            view.showDestination(destination, radius);
        }
    }

    public void showDestinationSummary() {
        view.showDestinationDetails(origin, destination, address, metric);
    }

    public void startLoading() {
        view.showProgress();
    }

    public void reportError() {
        view.showError();
    }

    public void dismissError() {
        view.hideError();
    }
}
