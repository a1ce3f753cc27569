package com.bosch.ebike.app.ui.myebike;

import android.content.Context;

import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.billing.BikeLicenseChecker;
import com.bosch.ebike.app.common.system.BikeInfo;
import com.bosch.ebike.app.common.system.BikeManager;
import com.bosch.ebike.app.common.system.event.DeviceConnectionEvent;
import com.bosch.ebike.app.common.system.event.DeviceResponseEvent;
import com.bosch.ebike.app.common.ui.DeviceFeature;
import com.bosch.ebike.app.common.ui.PresenterBase;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Presents progress, errors, and details of an E-Bike device and its removal.
 */
public class EbikeDeviceDetailsPresenter implements PresenterBase<EbikeDeviceDetailsPresenterView> {

    private final Context context;

    private final BikeInfo bike;

    private BikeManager bikeSystem;

    private final EventBus eventBus;

    private EbikeDeviceDetailsPresenterView view;

    private BikeLicenseChecker deleteCheck;

    EbikeDeviceDetailsPresenter(Context context, BikeInfo bike,
                                BikeManager bikeSystem, BikeLicenseChecker deleteCheck,
                                EventBus eventBus) {
        this.context = context;
        this.bike = bike;
        this.eventBus = eventBus;
        this.bikeSystem = bikeSystem;
        this.deleteCheck = deleteCheck;
    }

    @Override
    public void attach(EbikeDeviceDetailsPresenterView view) {
        this.view = view;

        // The presenter registers only if it is not already registered, because registering the
        // same subscriber twice makes EventBus throw.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }

        view.showBike(bike);
        view.showBikeName(bike.getTitle());
    }

    @Override
    public void detach() {
        // The presenter unregisters before the view is cleared, so event handlers should not run
        // after detach with a null view.
        eventBus.unregister(this);
        this.view = null;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    /**
     * Opens the remove screen if the bike is not read-only and selected,
     * otherwise shows the remove dialog.
     */
    void refreshRemoveState() {
        // The remove screen opens only for a bike that is writable and also selected. In every
        // other case the blocked dialog is shown along with the license state.
        if (!bike.isReadOnly() && bikeSystem.isItemSelected(bike)) {
            view.openRemoveScreen(bike);
        } else {
            view.showDeleteBlocked(bike.getTitle(), deleteCheck.isBikeLicensed());
        }
    }

    /**
     * Shows the loading indicator and requests removing the bike.
     */
    public void removeBike() {
        view.showLoading();
        // The removal result arrives later as a failure or deletion event on the main thread.
        bikeSystem.removeItem(bike);
    }

    /**
     * Shows the error when removing a device failed.
     *
     * @param event The event for the failed removal.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceFailedToDeleteEvent(DeviceResponseEvent event) {
        // The loading indicator is hidden before the error is shown, so the progress dialog does
        // not cover the error dialog.
        view.hideLoading();
        view.showDeleteError(event.getDevice().getTitle(), event.getResponse());
    }

    /**
     * Informs the user about a removed device, read-only or not.
     *
     * @param event The event for the completed removal.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceDeletedEvent(DeviceConnectionEvent event) {
        view.hideLoading();
        BikeInfo device = event.getDevice();
        // A removal message is shown only when a screen feature is registered for the device name.
        DeviceFeature bikeFeature = AppServices.getInstance().getDeviceScreen(device.getDeviceName());
        if (bikeFeature != null) {
            boolean isConnected = event.isConnected();
            view.showDeviceRemoved(bikeFeature.getSummary(context), device.getTitle(), isConnected);
        }
    }
}
