/*
 * Carries the six collaborators of a RegisterInteractor, each set once in the constructor; objects
 * shared between instances, such as the repository, share their state too.
 */
package com.bosch.ebike.nyon.internal.business.interactor.register;

import com.bosch.ebike.nyon.internal.business.ConnectionManager;
import com.bosch.ebike.nyon.internal.business.RegistrationManager;
import com.bosch.ebike.nyon.internal.business.bluetooth.BluetoothConnector;
import com.bosch.ebike.nyon.internal.business.bluetooth.BluetoothController;

/**
 * The collaborators of a {@link RegisterInteractor}.
 */
public class RegisterParams {

    /**
     * Stopped before the Bluetooth service is started for a new registration.
     */
    private final ConnectionManager connectionManager;
    /**
     * Checked for Bluetooth being on, asked for the remote device, and used to start the service
     * for the last four characters of the device name.
     */
    private final BluetoothController bluetoothController;
    /**
     * Sends the /sync request to the display and reports the outcome of the link.
     */
    private final BluetoothConnector bluetoothConnector;
    /**
     * Also the lock RegisterInteractor holds while it checks and clears the pending address.
     */
    private final RegistrationRepository repository;
    /**
     * Given a PendingRegistration for each request.
     */
    private final RegistrationManager registrationManager;
    private final RegisterCallbacks callbacks;

    public RegisterParams(ConnectionManager connectionManager, BluetoothController bluetoothController,
                          BluetoothConnector bluetoothConnector, RegistrationRepository repository,
                          RegistrationManager registrationManager, RegisterCallbacks callbacks) {
        this.connectionManager = connectionManager;
        this.bluetoothController = bluetoothController;
        this.bluetoothConnector = bluetoothConnector;
        this.repository = repository;
        this.registrationManager = registrationManager;
        this.callbacks = callbacks;
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public BluetoothController getBluetoothController() {
        return bluetoothController;
    }

    public BluetoothConnector getBluetoothConnector() {
        return bluetoothConnector;
    }

    public RegistrationRepository getRepository() {
        return repository;
    }

    public RegistrationManager getRegistrationManager() {
        return registrationManager;
    }

    public RegisterCallbacks getCallbacks() {
        return callbacks;
    }
}
