/*
 * Turns EventBus events into updates of a MyEbikeView. attach registers it on the bus, renders the
 * selected device and calls getNewDevice and publishAllDevices. Most handlers either call
 * updateView, which shows the selected device with its communication state, or ask
 * deviceRepository to publish stored or all devices. BikesAndExtrasLoadedEvent feeds showBikes and
 * DevicesLoadedEvent toggles the device selector; detach unregisters and drops the view.
 */
package com.bosch.ebike.app.ui.myebike;

import android.content.Context;

import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.billing.BikeLicenseChecker;
import com.bosch.ebike.app.common.billing.event.UserItemList;
import com.bosch.ebike.app.common.location.LocationEnabledState;
import com.bosch.ebike.app.common.location.LocationProgress;
import com.bosch.ebike.app.common.system.BikeInfo;
import com.bosch.ebike.app.common.system.BikeManager;
import com.bosch.ebike.app.common.system.DeviceSelector;
import com.bosch.ebike.app.common.system.DeviceSyncManager;
import com.bosch.ebike.app.common.system.event.BikeEvent;
import com.bosch.ebike.app.common.system.event.BikesAndExtrasLoadedEvent;
import com.bosch.ebike.app.common.system.event.DeviceCommunicationStateChangedEvent;
import com.bosch.ebike.app.common.system.event.DeviceConnectionEvent;
import com.bosch.ebike.app.common.system.event.DevicesLoadedEvent;
import com.bosch.ebike.app.common.system.event.ObjectFlagsEvent;
import com.bosch.ebike.app.common.system.event.ResetEvent;
import com.bosch.ebike.app.common.system.event.SelectedDeviceChangedEvent;
import com.bosch.ebike.app.common.system.event.SelectedDeviceUpdatedEvent;
import com.bosch.ebike.app.common.ui.DeviceFeature;
import com.bosch.ebike.app.common.ui.PresenterBase;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyEbikePresenter2 implements PresenterBase<MyEbikeView> {

    private final EventBus eventBus;
    private final DeviceSyncManager deviceRepository;
    private final DeviceSelector selectedDeviceStore;
    private final BikeLicenseChecker featureFlags;
    private final Context context;
    /**
     * Set by attach and cleared by detach; updateView and the handlers use it without a null
     * check.
     */
    private MyEbikeView view;

    public MyEbikePresenter2(EventBus eventBus, DeviceSyncManager deviceRepository, DeviceSelector selectedDeviceStore, BikeLicenseChecker featureFlags, Context context) {
        this.eventBus = eventBus;
        this.deviceRepository = deviceRepository;
        this.selectedDeviceStore = selectedDeviceStore;
        this.featureFlags = featureFlags;
        this.context = context;
    }

    @Override
    public void attach(MyEbikeView view) {
        // Assigned before register because the sticky communication-state handler can run during
        // register and calls updateView.
        this.view = view;
        // The guard lets attach run again on a restored presenter, since EventBus throws when one
        // subscriber registers twice.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }

        updateView();

        selectedDeviceStore.getNewDevice();

        deviceRepository.publishAllDevices();
    }

    @Override
    public void detach() {
        // After unregister no handler is delivered, so none reaches the cleared view.
        eventBus.unregister(this);
        this.view = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectedDeviceChangedEvent(SelectedDeviceChangedEvent event) {
        deviceRepository.publishStoredDevices();

        updateView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectedDeviceUpdatedEvent(SelectedDeviceUpdatedEvent event) {
        deviceRepository.publishStoredDevices();

        updateView();
    }

    /**
     * Sticky: on register the last posted event of this type is delivered at once, so the view
     * gets the current state right away.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onDeviceCommunicationStateChangedEvent(DeviceCommunicationStateChangedEvent event) {
        updateView();
    }

    /**
     * Reads state from selectedDeviceStore rather than from event contents, so each handler
     * calling it shows the latest stored state.
     */
    private void updateView() {
        view.showSelectedDevice(selectedDeviceStore.getCommunicationState(), selectedDeviceStore.getSelectedDevice());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFotaProgressUpdateEvent(LocationProgress event) {
        updateView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectBlockChangedEvent(LocationEnabledState event) {
        updateView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBikesLoadedEvent(BikesAndExtrasLoadedEvent event) {
        // Without a selected device the bike list is left as it is.
        BikeInfo selectedDevice = selectedDeviceStore.getSelectedDevice();
        if (selectedDevice != null) {
            final BikeManager bikeManager = deviceRepository.getHandler(selectedDevice.getDeviceName());

            boolean deviceSyncInProgress = bikeManager.isLoading();
            boolean deviceEmpty = bikeManager.isEmpty();
            // The selected device's getOwner is compared with bike serial numbers by showBikes to
            // pick the bike listed first.
            view.showBikes(event.getBikes(), deviceSyncInProgress, deviceEmpty, selectedDevice.getOwner(), event.getBikeExtras(), selectedDeviceStore, featureFlags);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBikesSavedEvent(ObjectFlagsEvent objectFlagsEvent) {
        deviceRepository.publishStoredDevices();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDevicesSyncedEvent(ResetEvent event) {
        deviceRepository.publishStoredDevices();
        deviceRepository.publishAllDevices();
    }

    /**
     * Example: two loaded devices show the selector, while one or zero hide it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDevicesLoadedEvent(DevicesLoadedEvent event) {
        // Show device selection only when more than one device is loaded
        view.setTopContainerVisible(event.getDevices().size() > 1);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceDeletedEvent(DeviceConnectionEvent event) {
        deviceRepository.publishAllDevices();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBikeDeletedEvent(BikeEvent event) {
        deviceRepository.publishStoredDevices();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLicensesLoadedEvent(UserItemList event) {
        deviceRepository.publishStoredDevices();
    }

    public void onAddDeviceButtonClicked() {
        view.openDeviceTypeSelect();
    }

    public void openDeviceSettings() {
        DeviceFeature deviceFeature = findSelectedDeviceType();
        // Nothing is launched when no device is selected or its type has no registered feature.
        if (deviceFeature != null) {
            // Uses the Context given at construction.
            deviceFeature.launch(context);
        }
    }

    public void openDeviceSelection() {
        view.openDeviceSelection();
    }


    /**
     * Needs the presenter to be attached, since updateView uses the view.
     */
    public void refresh() {
        updateView();
    }

    @Override
    public void onStart() {
    }
    private DeviceFeature findSelectedDeviceType() {
        DeviceFeature deviceFeature = null;

        BikeInfo selectedDevice = selectedDeviceStore.getSelectedDevice();

        if (selectedDevice != null) {
            String deviceType = selectedDevice.getDeviceName();
            deviceFeature = AppServices.getInstance().getDeviceScreen(deviceType);
        }

        return deviceFeature;
    }
}
