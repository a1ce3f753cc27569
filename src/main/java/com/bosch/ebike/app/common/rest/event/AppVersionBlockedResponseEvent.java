package com.bosch.ebike.app.common.rest.event;

/**
 * Marker event posted when the backend answers 403 with the app version blocked error code; it
 * carries no data.
 */
public class AppVersionBlockedResponseEvent {

}
