/*
 * Reports a finished user deletion together with whether the session was also logged out, fixed at
 * construction.
 */
package com.bosch.ebike.app.common.user.events;

public class UserDeletedEvent {
    private boolean loggedOut;

    public UserDeletedEvent(boolean loggedOut) {
        this.loggedOut = loggedOut;
    }

    public boolean isLoggedOut() {
        return loggedOut;
    }

    @Override
    public String toString() {
        return "UserDeletedEvent{" +
                ", loggedOut=" + loggedOut +
                '}';
    }
}
