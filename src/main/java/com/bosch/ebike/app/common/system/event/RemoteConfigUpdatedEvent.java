package com.bosch.ebike.app.common.system.event;

/**
 * An event for when the remote config data is updated
 */
public class RemoteConfigUpdatedEvent {

    /**
     * Package-private, so only this package, such as RemoteConfigManager, can create it.
     */
    RemoteConfigUpdatedEvent() {
    }
}
