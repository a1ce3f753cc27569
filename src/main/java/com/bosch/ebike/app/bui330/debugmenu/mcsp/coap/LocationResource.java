package com.bosch.ebike.app.bui330.debugmenu.mcsp.coap;

/**
 * Test resource named "location"; it takes no action on incoming requests.
 */
public class LocationResource extends org.a.a.a.a_2 {

    private static final String TAG = "d";

    public LocationResource() {
        super("location");
        b().a("Location Resource");
    }

    @Override
    public void b(org.a.a.a.d.a.a_2 exchange) {
        // Incoming requests are ignored
    }
}
