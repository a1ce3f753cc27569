/*
 * Runs the checks needed before adding a device. Each add request goes through a chain of checks
 * against the view, stops at the first check that fails and asks the view to resolve it. While
 * attached the presenter is registered on the event bus, and each LocationPermissionRequest event
 * reruns the same chain, so the flow continues after the user answers a prompt. attach must come
 * before any other call because the chain reads the view field, and detach sets that field to
 * null.
 */
package com.bosch.ebike.app.ui.registration;

import com.bosch.ebike.app.common.location.LocationPermissionRequest;
import com.bosch.ebike.app.common.locations.LocationRestrictionMonitor;
import com.bosch.ebike.app.common.system.BikeConnectionType;
import com.bosch.ebike.app.common.ui.PresenterBase;
import com.bosch.ebike.app.common.util.AppLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceTypeSelectPresenter implements PresenterBase<DeviceTypeSelectView> {

    private static final String TAG = "b";

    private final EventBus eventBus;

    private DeviceTypeSelectView view;

    private LocationRestrictionMonitor locationState;

    public DeviceTypeSelectPresenter(EventBus eventBus, LocationRestrictionMonitor locationState) {
        this.eventBus = eventBus;
        this.locationState = locationState;
    }

    @Override
    public void attach(DeviceTypeSelectView view) {
        this.view = view;

        // Skips a second registration, which EventBus rejects with an exception, if attach is
        // called again.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    @Override
    public void detach() {
        eventBus.unregister(this);
        this.view = null;
    }

    public void onAddDeviceButtonClicked() {

        /**
         * 1. verify that user has granted location access
         * 2. verify that Bluetooth is enabled
         * 3. check BLE requirements
         * 4. provide link to location settings to enable GPS and network
         * 5. start add device
         */

        performAddDevice();
    }

    /**
     * The order is permission, then the view's isLocationEnabled, then location providers for
     * Bluetooth LE devices only. Each failing step makes one request and returns, so a single call
     * raises at most one prompt, and the view starts pairing only after every check passes.
     */
    private void performAddDevice() {
        if (!view.isPermissionGranted()) {
            view.requestPermission();
            return;
        }

        if (!view.isLocationEnabled()) {
            view.requestLocation();
            return;
        }

        if (view.getDeviceBluetoothType() == BikeConnectionType.BLUETOOTH_LE && isLocationMissing()) {
            view.showLocationWarning();
            return;
        }

        view.startAddDevice();
    }

    private boolean isLocationMissing() {
        // GPS_AND_NETWORK_ENABLED is in the restriction set while the location providers are off.
        return locationState.getRestrictions().contains(LocationRestrictionMonitor.Restriction.GPS_AND_NETWORK_ENABLED);
    }

    /**
     * Delivered on the main thread because it calls back into the view. The event's setting is
     * only logged and does not change which checks run.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onApprovalEvent(LocationPermissionRequest event) {
        AppLog.verbose(TAG, "ApprovalEvent received (type " + event.getSetting() + ")");
        performAddDevice();
    }

}
