/*
 * Immutable wrapper for the user whose password change finished; the user can be read back only
 * through its toString text.
 */
package com.bosch.ebike.app.common.user.events;

import com.bosch.ebike.app.common.user.User;

public class UpdatePasswordCompletedEvent {

    private final User user;

    public UpdatePasswordCompletedEvent(User user) {
        this.user = user;
    }

    @Override
    public String toString() {
        return "UpdatePasswordCompletedEvent{" +
                "user=" + user +
                '}';
    }
}
