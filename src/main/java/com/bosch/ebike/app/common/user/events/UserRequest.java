/*
 * Failure signal tied to one user: the error code goes to RequestFailedEvent, and the user is kept
 * in a field that has no getter.
 */
package com.bosch.ebike.app.common.user.events;

import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.rest.RequestFailedEvent;
import com.bosch.ebike.app.common.user.User;

public class UserRequest extends RequestFailedEvent {

    private User user;

    public UserRequest(User user, ErrorCode errorCode) {
        super(errorCode);
        this.user = user;
    }

}
