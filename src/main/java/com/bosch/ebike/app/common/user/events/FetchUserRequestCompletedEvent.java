/*
 * Immutable wrapper for the user returned by a completed fetch; the user can be read back only
 * through its toString text.
 */
package com.bosch.ebike.app.common.user.events;

import com.bosch.ebike.app.common.user.User;

public class FetchUserRequestCompletedEvent {

    private final User user;

    public FetchUserRequestCompletedEvent(User user) {
        this.user = user;
    }

    @Override
    public String toString() {
        return "FetchUserRequestCompletedEvent{" +
                "user=" + user +
                '}';
    }
}
