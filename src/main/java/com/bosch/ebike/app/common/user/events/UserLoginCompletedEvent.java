/*
 * Immutable carrier of the user who finished logging in, read back through getUser.
 */
package com.bosch.ebike.app.common.user.events;

import com.bosch.ebike.app.common.user.User;

public class UserLoginCompletedEvent {

    private final User user;

    public UserLoginCompletedEvent(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

}
