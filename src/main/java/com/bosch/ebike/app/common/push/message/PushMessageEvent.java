/*
 * Carries the raw key-value payload of a push message. The map is stored and returned as given, so
 * every wrapper built from it shares that one instance.
 */
package com.bosch.ebike.app.common.push.message;

import java.util.Map;

public class PushMessageEvent {
	private final Map<String, String> data;

	public PushMessageEvent(Map<String, String> data) {
		this.data = data;
	}

	public Map<String, String> getData() {
		return data;
	}

	@Override
	public String toString() {
		return "PushMessageEvent{" +
		       "data=" + data +
		       '}';
	}
}
