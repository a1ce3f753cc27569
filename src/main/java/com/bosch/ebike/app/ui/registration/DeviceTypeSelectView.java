package com.bosch.ebike.app.ui.registration;

import com.bosch.ebike.app.common.system.BikeConnectionType;

/**
 * Implemented by the activity; the presenter uses these calls in the order permission, enabled
 * state, location warning, start.
 */
public interface DeviceTypeSelectView {

    /**
     * Checks if the app has permission to access location.
     */
    boolean isPermissionGranted();

    /**
     * Requests permission to access location.
     */
    void requestPermission();

    /**
     * In the activity this reports whether Bluetooth is enabled, not location.
     */
    boolean isLocationEnabled();

    /**
     * In the activity this asks the user to enable Bluetooth.
     */
    void requestLocation();

    void showLocationWarning();

    /**
     * Returns the connection type of the device at the current position.
     */
    BikeConnectionType getDeviceBluetoothType();

    /**
     * Starts the add device flow.
     */
    void startAddDevice();
}
