/*
 * Final carrier for a newly signed-up user, returned unchanged by getUser.
 */
package com.bosch.ebike.app.common.user.events;

import com.bosch.ebike.app.common.user.User;

public final class UserSignedUpEvent {

    private User user;

    public UserSignedUpEvent(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
