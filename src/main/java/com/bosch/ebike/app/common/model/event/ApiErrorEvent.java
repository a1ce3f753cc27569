package com.bosch.ebike.app.common.model.event;

import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.rest.RequestFailedEvent;

/**
 * Failure of a ride or trip details request; carries only the mapped error code.
 */
public class ApiErrorEvent extends RequestFailedEvent {

    /**
     * Adds no fields; subscribers can tell it from other RequestFailedEvents only by its type.
     */
    public ApiErrorEvent(ErrorCode errorCode) {
        super(errorCode);
    }
}
