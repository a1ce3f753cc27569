package com.bosch.ebike.app.common.ble;

import com.bosch.ebike.app.common.communication.BoschBleCommunicationManager;
import com.bosch.ebike.app.common.system.BikeInfo;

import org.greenrobot.eventbus.EventBus;

/**
 * Access provider for the management of the BLE device communication.
 */
public final class BleManagerProvider {
    private static BleConnectionStateMonitor instance;

    /**
     * Provides access to the singleton instance of {@link BleConnectionStateMonitor} service.
     *
     * @param bikeInfo             the {@link BikeInfo} instance to use.
     * @param communicationManager the {@link BoschBleCommunicationManager} instance to use.
     * @param eventBus             the event bus instance to pass events to.
     * @return the {@link BleConnectionStateMonitor} singleton instance.
     */
    public static synchronized BleConnectionStateMonitor getInstance(
            BikeInfo bikeInfo, BoschBleCommunicationManager communicationManager, EventBus eventBus) {
        // The first call fixes the arguments; later arguments are ignored.
        if (instance == null) {
            instance = new BleConnectionStateMonitor(bikeInfo, communicationManager, eventBus);
        }
        return instance;
    }
}
