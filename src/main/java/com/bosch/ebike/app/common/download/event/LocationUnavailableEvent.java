/*
 * Signals, without any data, that no position was available for package lookup.
 */
package com.bosch.ebike.app.common.download.event;

public class LocationUnavailableEvent {

    public LocationUnavailableEvent() {
    }

}
