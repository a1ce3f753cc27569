/*
 * Californium resource named location, titled Location Resource, that accepts GET requests and
 * leaves them unanswered.
 */
package com.bosch.ebike.app.bui330.debugmenu.mcsp.coap;

public class LocationResource extends org.eclipse.californium.core.CoapResource {

    private static final String TAG = "d";

    public LocationResource() {
        super("location");
        getAttributes().setTitle("Location Resource");
    }

    @Override
    public void handleGET(org.eclipse.californium.core.server.resources.CoapExchange exchange) {
        // Incoming requests are ignored
    }
}
