package com.bosch.ebike.app.common.receiver.event;

/**
 * Posted (sticky) by the connectivity receiver when the network connection comes or goes.
 */
public class ConnectivityChangedEvent {

    private final boolean connected;

    /**
     * As a sticky event, the last posted state is delivered at once to subscribers that register
     * later.
     */
    public ConnectivityChangedEvent(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public String toString() {
        return "ConnectivityChangedEvent{connected=" + connected + '}';
    }
}
