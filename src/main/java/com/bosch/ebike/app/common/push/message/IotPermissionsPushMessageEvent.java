/*
 * Wraps the push data map for the permissions-change message. It holds the same map instance, has
 * no getter and shows the map only in toString.
 */
package com.bosch.ebike.app.common.push.message;

import java.util.Map;

public class IotPermissionsPushMessageEvent {
    private final Map<String, String> payload;

    public IotPermissionsPushMessageEvent(PushMessageEvent pushMessageEvent) {
        payload = pushMessageEvent.getData();
    }

    @Override
    public String toString() {
        return "IotPermissionsPushMessageEvent{" +
               "payload=" + payload +
               '}';
    }
}
