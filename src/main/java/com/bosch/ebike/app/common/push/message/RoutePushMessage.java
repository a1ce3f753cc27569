/*
 * Wraps the push data map of route messages. The type and route_id entries are read from the map
 * on each call, and a missing key returns null.
 */
package com.bosch.ebike.app.common.push.message;

import java.util.Map;

public class RoutePushMessage {
	private final Map<String, String> payload;

	public RoutePushMessage(PushMessageEvent pushMessageEvent) {
		payload = pushMessageEvent.getData();
	}

	public String getType() {
		return payload.get("type");
	}

	public String getRouteId() {
		return payload.get("route_id");
	}

	@Override
	public String toString() {
		return "RoutePushMessage{" +
		       "payload=" + payload +
		       '}';
	}
}
