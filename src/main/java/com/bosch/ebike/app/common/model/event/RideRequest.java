package com.bosch.ebike.app.common.model.event;

import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.rest.RequestFailedEvent;

/**
 * Model class for failed ride get request.
 */
public class RideRequest extends RequestFailedEvent {
    public RideRequest(ErrorCode errorCode) {
        // Carries the error code of a failed ride fetch; the handling is left to the base class.
        super(errorCode);
    }
}
