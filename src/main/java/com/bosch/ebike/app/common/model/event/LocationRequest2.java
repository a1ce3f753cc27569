/*
 * Failure event for a location request; it only passes the given ErrorCode on to
 * RequestFailedEvent.
 */
package com.bosch.ebike.app.common.model.event;

import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.rest.RequestFailedEvent;

/**
 * Model class for failed location request.
 */
public class LocationRequest2 extends RequestFailedEvent {

    public LocationRequest2(ErrorCode errorCode) {
        super(errorCode);
    }

}
