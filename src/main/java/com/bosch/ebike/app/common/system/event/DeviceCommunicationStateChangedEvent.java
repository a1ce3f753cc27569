/*
 * Pairs a device with the CommunicationState it has moved to, for listeners that read both back
 * through two getters or log them through toString.
 */
package com.bosch.ebike.app.common.system.event;

import com.bosch.ebike.app.common.system.BikeInfo;

public class DeviceCommunicationStateChangedEvent {
    private final CommunicationState communicationState;
    private final BikeInfo device;

    public DeviceCommunicationStateChangedEvent(CommunicationState communicationState, BikeInfo device) {
        this.communicationState = communicationState;
        this.device = device;
    }

    public CommunicationState getCommunicationState() {
        return communicationState;
    }

    public BikeInfo getDevice() {
        return device;
    }

    /**
     * The state is printed before the device, each through its own toString; a null field prints
     * as "null".
     */
    @Override
    public String toString() {
        return "DeviceCommunicationStateChangedEvent{" +
                "communicationState=" + communicationState +
                ", device=" + device +
                '}';
    }
}
