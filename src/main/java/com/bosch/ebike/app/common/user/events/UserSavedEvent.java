/*
 * Wraps a saved user given at construction; nothing reads it back.
 */
package com.bosch.ebike.app.common.user.events;

import com.bosch.ebike.app.common.user.User;

public class UserSavedEvent {

    private User user;

    public UserSavedEvent(User user) {
        this.user = user;
    }
}
