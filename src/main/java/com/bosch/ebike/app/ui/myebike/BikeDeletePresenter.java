/*
 * Drives a bike-delete screen: attachView subscribes to the EventBus and shows the bike,
 * deleteBike shows loading and passes the bike to the DeviceSyncManager, and the outcome comes
 * back as bus events that update the view. attachView must come first, since the other calls use
 * the view field, and detachView unsubscribes before clearing it so no handler runs against a null
 * view.
 */
package com.bosch.ebike.app.ui.myebike;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.bosch.ebike.app.common.system.Bike;
import com.bosch.ebike.app.common.system.DeviceSyncManager;
import com.bosch.ebike.app.common.system.event.BikeEvent;
import com.bosch.ebike.app.common.system.event.BikeResponseEvent;
import com.bosch.ebike.app.common.ui.PresenterBase;

public class BikeDeletePresenter implements PresenterBase<BikeDeleteView> {

    private final DeviceSyncManager repository;
    private BikeDeleteView  view;
    private final EventBus eventBus;
    private final Bike      bike;

    public BikeDeletePresenter(DeviceSyncManager repository, EventBus eventBus, Bike bike) {
        this.repository = repository;
        this.eventBus = eventBus;
        this.bike = bike;
    }

    @Override
    public void attachView(BikeDeleteView view) {
        this.view = view;
        // greenrobot EventBus throws if an object registers twice, so a repeated attachView checks
        // first.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
        view.showBike(bike);
    }

    @Override
    public void detachView() {
        eventBus.unregister(this);
        this.view = null;
    }

    public void showBikeName() {
        view.showBikeName(bike.getDeviceName());
    }

    public void deleteBike() {
        view.showLoading();
        repository.updateDevice(bike);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    /**
     * MAIN thread mode delivers on the Android main thread, so these handlers can update the view
     * directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBikeDeletedFailedEvent(BikeResponseEvent event) {
        view.hideLoading();
        view.showDeleteError(event.getBike().getDeviceName(), event.getResponse());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBikeDeletedEvent(BikeEvent event) {
        view.showBikeDeleted();
    }
}
