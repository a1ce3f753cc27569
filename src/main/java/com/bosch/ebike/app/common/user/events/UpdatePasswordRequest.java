/*
 * Failure signal for a password update; the single error code goes straight to RequestFailedEvent.
 */
package com.bosch.ebike.app.common.user.events;

import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.rest.RequestFailedEvent;

public class UpdatePasswordRequest extends RequestFailedEvent {
    public UpdatePasswordRequest(ErrorCode large) {
        super(large);
    }
}
