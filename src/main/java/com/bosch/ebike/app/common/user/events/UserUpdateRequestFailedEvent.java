package com.bosch.ebike.app.common.user.events;

import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.rest.RequestFailedEvent;
import com.bosch.ebike.app.common.user.User;

/**
 * Failure of a user profile update; carries the stored user alongside the error code from the
 * base class.
 */
public class UserUpdateRequestFailedEvent extends RequestFailedEvent {

    /**
     * The user the update was for, kept beside the error code.
     */
    private final User user;

    public UserUpdateRequestFailedEvent(User user, ErrorCode errorCode) {
        super(errorCode);
        this.user = user;
    }
}
