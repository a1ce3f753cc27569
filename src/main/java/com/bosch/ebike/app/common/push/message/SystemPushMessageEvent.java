/*
 * Wraps the push data map for the device and custom-setting messages. It holds the same map
 * instance and shows it only through toString.
 */
package com.bosch.ebike.app.common.push.message;

import java.util.Map;

public class SystemPushMessageEvent {
	private final Map<String, String> payload;

	public SystemPushMessageEvent(PushMessageEvent pushMessageEvent) {
		payload = pushMessageEvent.getData();
	}

	@Override
	public String toString() {
		return "SystemPushMessageEvent{" +
		       "payload=" + payload +
		       '}';
	}
}
