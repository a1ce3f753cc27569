/*
 * Failure signal for fetching a user, carrying only the error code handed to RequestFailedEvent.
 */
package com.bosch.ebike.app.common.user.events;

import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.rest.RequestFailedEvent;

public class FetchUserRequest extends RequestFailedEvent {

    public FetchUserRequest(ErrorCode errorCode) {
        super(errorCode);
    }
}
