/*
 * Carries a loaded user, handed back unchanged by getUser; nothing else is held.
 */
package com.bosch.ebike.app.common.user.events;

import com.bosch.ebike.app.common.user.User;

public class UserLoadedEvent {

    private User user;

    public UserLoadedEvent(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
