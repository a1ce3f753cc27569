/*
 * Failure signal for a user update, holding only the error code passed to RequestFailedEvent.
 */
package com.bosch.ebike.app.common.user.events;

import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.rest.RequestFailedEvent;

public class UpdateUserRequest extends RequestFailedEvent {

    public UpdateUserRequest(ErrorCode errorCode) {
        super(errorCode);
    }
}
