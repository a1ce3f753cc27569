/*
 * Failure event for a trip request, carrying only the ErrorCode passed to RequestFailedEvent.
 */
package com.bosch.ebike.app.common.model.event;

import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.rest.RequestFailedEvent;

/**
 * Model class for failed trip request.
 */
public class TripRequest extends RequestFailedEvent {

    public TripRequest(ErrorCode errorCode) {
        super(errorCode);
    }
}
