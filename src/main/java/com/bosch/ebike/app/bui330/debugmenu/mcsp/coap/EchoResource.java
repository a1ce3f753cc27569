package com.bosch.ebike.app.bui330.debugmenu.mcsp.coap;

/**
 * Test resource named "echo" registered on the debug server; it does not answer requests itself.
 */
public class EchoResource extends org.a.a.a.a_2 {

    private static final String TAG = "c";

    public EchoResource() {
        super("echo");
        b().a("Echo Resource");
    }

    @Override
    public void a(org.a.a.a.d.a.a_2 exchange) {
        // Incoming requests are ignored
    }
}
