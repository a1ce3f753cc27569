/*
 * Drives a bike detail screen that lists the batteries and device entries belonging to one bike.
 * attachView subscribes to the EventBus, shows the bike with the current lists, then asks the
 * DeviceSyncManager to publish devices and bikes. The loaded-event handlers filter those results
 * down to this bike's part and serial numbers and redraw through refreshView. A license check on
 * loaded bike extras sets bikeMatched, which updateSyncStatus reports, and the public show and
 * load methods need an attached view.
 */
package com.bosch.ebike.app.ui.myebike;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.bosch.ebike.app.common.billing.BikeLicenseChecker;
import com.bosch.ebike.app.common.system.Battery;
import com.bosch.ebike.app.common.system.Bike;
import com.bosch.ebike.app.common.system.BikeInfo;
import com.bosch.ebike.app.common.system.DeviceSyncManager;
import com.bosch.ebike.app.common.system.event.BikeEvent;
import com.bosch.ebike.app.common.system.event.BikeResponseEvent;
import com.bosch.ebike.app.common.system.event.BikesAndExtrasLoadedEvent;
import com.bosch.ebike.app.common.system.event.BatteriesLoadedEvent;
import com.bosch.ebike.app.common.system.event.DevicesLoadedEvent;
import com.bosch.ebike.app.common.ui.PresenterBase;

public class BikeListPresenter implements PresenterBase<BikeListView> {

    private final DeviceSyncManager store;
    private final BikeLicenseChecker     matcher;
    private final EventBus eventBus;
    private final Bike                   bike;

    private BikeListView                 view;
    /**
     * Both lists start empty so the first refreshView in attachView has something to pass before
     * any load event; each event replaces its list rather than adding to it.
     */
    private List<BikeInfo> bikes = Collections.emptyList();
    private List<Battery>                batteries = Collections.emptyList();
    /**
     * False until a BikesAndExtrasLoadedEvent arrives, so updateSyncStatus before then reports no
     * match.
     */
    private boolean                      bikeMatched;

    BikeListPresenter(DeviceSyncManager store, BikeLicenseChecker matcher,
                      EventBus eventBus, Bike bike) {
        this.store = store;
        this.matcher = matcher;
        this.eventBus = eventBus;
        this.bike = bike;
    }

    @Override
    public void attachView(BikeListView view) {
        this.view = view;
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
        view.showBike(bike);
        // Registration comes before the publish calls so any event they post reaches this
        // presenter.
        refreshView();
        store.publishAllDevices();
        store.publishBikes();
    }

    @Override
    public void detachView() {
        eventBus.unregister(this);
        this.view = null;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {

    }

    public void showBattery(Battery currentBattery) {
        view.showBattery(currentBattery);
    }

    public void showBikeName() {
        view.showBikeName(bike);
    }

    public void updateSyncStatus() {
        view.showSyncStatus(bike.getDeviceName(), bikeMatched);
    }

    public void loadBikeData() {
        view.showLoading();
        store.updateDevice(bike);
    }

    private void refreshView() {
        view.showBikeDetails(bike, batteries, bikes);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBikesLoadedEvent(BikesAndExtrasLoadedEvent event) {
        this.bikeMatched = matcher.hasMatchingDevice(bike, event.getBikeExtras());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBikeDeletedFailedEvent(BikeResponseEvent event) {
        view.hideLoading();
        view.showError(event.getBike().getDeviceName(), event.getResponse());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBikeDeletedEvent(BikeEvent event) {
        view.showBikeDeleted();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDevicesLoadedEvent(DevicesLoadedEvent event) {
        // Keeps only entries whose summary equals the bike's part number and whose owner equals
        // its serial number; a fresh list replaces the old one on every event.
        bikes = new ArrayList<>();
        for (BikeInfo info : event.getDevices()) {
            if (bike.getPartNumber().equals(info.getSummary())
                    && bike.getSerialNumber().equals(info.getOwner())) {
                bikes.add(info);
            }
        }
        refreshView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBatteriesLoadedEvent(BatteriesLoadedEvent event) {
        // Same filter as for devices, matched on each battery's drive unit part and serial
        // numbers.
        this.batteries = new ArrayList<>();
        for (Battery battery : event.getBatteries()) {
            if (bike.getPartNumber().equals(battery.getDriveUnitPartNumber())
                    && bike.getSerialNumber().equals(battery.getDriveUnitSerialNumber())) {
                batteries.add(battery);
            }
        }
        refreshView();
    }
}
