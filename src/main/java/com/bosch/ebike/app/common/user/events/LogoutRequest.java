/*
 * Failure signal for a logout, holding only the error code passed up to RequestFailedEvent.
 */
package com.bosch.ebike.app.common.user.events;

import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.rest.RequestFailedEvent;

public final class LogoutRequest extends RequestFailedEvent {

    public LogoutRequest(ErrorCode errorCode) {
        super(errorCode);
    }

}
