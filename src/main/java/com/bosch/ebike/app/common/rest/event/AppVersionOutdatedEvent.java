package com.bosch.ebike.app.common.rest.event;

/**
 * Marker event posted when the running app version is known to be outdated; it carries no data.
 */
public class AppVersionOutdatedEvent {

}
