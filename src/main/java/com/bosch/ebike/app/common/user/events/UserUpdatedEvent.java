/*
 * Captures a user before and after an update, so readers can compare getPrevious against
 * getCurrent to see which fields changed. Both references are final and set once in the
 * constructor.
 */
package com.bosch.ebike.app.common.user.events;

import com.bosch.ebike.app.common.user.User;

public class UserUpdatedEvent {

    private final User previous;
    private final User current;

    public UserUpdatedEvent(User previous, User current) {
        this.previous = previous;
        this.current = current;
    }

    public User getPrevious() {
        return previous;
    }

    public User getCurrent() {
        return current;
    }

    @Override
    public String toString() {
        return "UserUpdatedEvent {" +
                "previous=" + previous +
                ", current=" + current +
                '}';
    }
}
