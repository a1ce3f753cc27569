/*
 * Wraps the push data map for profile messages. getType reads the type entry on each call and
 * returns null if it is absent.
 */
package com.bosch.ebike.app.common.push.message;

import java.util.Map;

public class UserPushMessage {
	private final Map<String, String> payload;

	public UserPushMessage(PushMessageEvent pushMessageEvent) {
		payload = pushMessageEvent.getData();
	}

	public String getType() {
		return payload.get("type");
	}

	@Override
	public String toString() {
		return "UserPushMessage{" +
		       "payload=" + payload +
		       '}';
	}
}
