/*
 * Abstract base for request-failure events, holding the ErrorCode fixed at construction and
 * printing it in toString for logs.
 */
package com.bosch.ebike.app.common.rest;

public abstract class RequestFailedEvent {
    private final ErrorCode errorCode;

    public RequestFailedEvent(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "RequestFailedEvent{" +
                "errorCode=" + errorCode +
                '}';
    }
}
