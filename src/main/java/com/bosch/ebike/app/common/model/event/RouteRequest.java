/*
 * Failure event for a routes request; it only forwards the supplied ErrorCode to
 * RequestFailedEvent.
 */
package com.bosch.ebike.app.common.model.event;

import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.rest.RequestFailedEvent;

/**
 * Model class for failed routes request.
 */
public class RouteRequest extends RequestFailedEvent {

    public RouteRequest(ErrorCode errorCode) {
        super(errorCode);
    }
}
