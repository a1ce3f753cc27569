/*
 * Californium resource named echo, titled Echo Resource, that accepts POST requests and leaves
 * them unanswered.
 */
package com.bosch.ebike.app.bui330.debugmenu.mcsp.coap;

public class EchoResource extends org.eclipse.californium.core.CoapResource {

    private static final String TAG = "c";

    public EchoResource() {
        super("echo");
        getAttributes().setTitle("Echo Resource");
    }

    @Override
    public void handlePOST(org.eclipse.californium.core.server.resources.CoapExchange exchange) {
        // Incoming requests are ignored
    }
}
