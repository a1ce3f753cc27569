package com.bosch.ebike.app.common.system.event;

/**
 * The state of the communication with a device
 */
public enum CommunicationState {
    /**
     * Establishing communication.
     */
    ESTABLISHING,
    /**
     * Communication is established.
     */
    ESTABLISHED,
    /**
     * The communication is being deactivated.
     */
    DEACTIVATING,
    /**
     * The communication is deactivated.
     */
    INACTIVE,
}
