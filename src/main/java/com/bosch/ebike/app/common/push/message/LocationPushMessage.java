/*
 * Wraps the push data map of location messages. The type and location_id entries are read from the
 * map on each call, and a missing key returns null.
 */
package com.bosch.ebike.app.common.push.message;

import java.util.Map;

public class LocationPushMessage {
	private final Map<String, String> payload;

	public LocationPushMessage(PushMessageEvent pushMessageEvent) {
		payload = pushMessageEvent.getData();
	}

	public String getType() {
		return payload.get("type");
	}

	public String getLocationId() {
		return payload.get("location_id");
	}

	@Override
	public String toString() {
		return "LocationPushMessage{" +
		       "payload=" + payload +
		       '}';
	}
}
