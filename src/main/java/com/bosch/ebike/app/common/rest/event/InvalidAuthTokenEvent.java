package com.bosch.ebike.app.common.rest.event;

/**
 * Marker event posted when the backend answers 403 with the invalid auth token error code; it
 * carries no data.
 */
public class InvalidAuthTokenEvent {

}
