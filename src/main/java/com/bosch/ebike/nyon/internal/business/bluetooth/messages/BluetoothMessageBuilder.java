package com.bosch.ebike.nyon.internal.business.bluetooth.messages;

/**
 * Builds the HTTP requests the app sends to the display over the outgoing Bluetooth link: route
 * updates, settings messages, licence queries, and a bare sync request that makes the display
 * connect back and sync.
 */
public class BluetoothMessageBuilder {

    /**
     * Sent only with requests that carry a body.
     */
    private static final String CONTENT_TYPE = "application/json";

    /**
     * A route to show on the display.
     */
    public HttpRequest update(String body) {
        // Route, settings and licence messages are all sent as PUT with a JSON body.
        return withBody("PUT", "/navigation/my_items", body);
    }

    /**
     * The full settings payload.
     */
    public HttpRequest message(String body) {
        return withBody("PUT", "/settings", body);
    }

    /**
     * The licence list.
     */
    public HttpRequest query(String body) {
        return withBody("PUT", "/purchase/licenses", body);
    }

    /**
     * A request without body that asks the display to start a sync.
     */
    public HttpRequest build() {
        // No Content-Type header here, because this request carries no body.
        return new HttpRequest.Builder("GET")
                .setPath("/sync")
                .build();
    }

    private HttpRequest withBody(String method, String path, String body) {
        return new HttpRequest.Builder(method)
                .setPath(path)
                .addHeader("Content-Type", CONTENT_TYPE)
                .setBody(body)
                .build();
    }
}
