/*
 * Pairs the user whose password change failed with the error code that describes the failure, both
 * set once at construction.
 */
package com.bosch.ebike.app.common.user.events;

import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.user.User;

public class UpdatePasswordFailedEvent {

    private final User user;
    private final ErrorCode errorCode;

    public UpdatePasswordFailedEvent(User user, ErrorCode errorCode) {
        this.user = user;
        this.errorCode = errorCode;
    }

    /**
     * Only the error code has a getter, so readers branch on it; the user is reachable solely
     * through toString.
     */
    public ErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "UpdatePasswordFailedEvent{" +
                "user=" + user +
                "errorCode=" + errorCode +
                '}';
    }
}
