/*
 * Immutable wrapper for the user whose update finished; the user can be read back only through its
 * toString text.
 */
package com.bosch.ebike.app.common.user.events;

import com.bosch.ebike.app.common.user.User;

public class UserUpdateCompletedEvent {

    private final User user;

    public UserUpdateCompletedEvent(User user) {
        this.user = user;
    }

    @Override
    public String toString() {
        return "UserUpdateCompletedEvent{" +
                "user=" + user +
                '}';
    }
}
