/*
 * Immutable event carrying the blocked state fixed at construction.
 */
package com.bosch.ebike.app.common.version.event;

public class AppVersionBlockedEvent {
    private final boolean blocked;

    public AppVersionBlockedEvent(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean getBlocked() {
        return blocked;
    }
}
