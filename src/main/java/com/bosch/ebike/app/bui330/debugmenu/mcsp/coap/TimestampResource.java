package com.bosch.ebike.app.bui330.debugmenu.mcsp.coap;

import com.bosch.ebike.app.common.util.AppLog;
import com.google.protobuf.at;

import org.a.a.a.a.m;

public class TimestampResource extends org.a.a.a.a_2 {

    private static final String TAG = "e";
    /**
     * Incremented once per successful request and never reset, so it wraps to negative after
     * Integer.MAX_VALUE requests.
     */
    private int messageId = 0;

    public TimestampResource() {
        super("timestamp");

        b().a("Timestamp Resource");
    }

    /**
     * Get the current time as a timestamp.
     */
    @Override
    public void b(org.a.a.a.d.a.a_2 exchange) {
        try {
            at timestamp = buildTimestamp();
            m response = new m(org.a.a.a.a.b_2.b_3.CONTENT);
            response.b(timestamp.toByteArray());
            response.a(this.messageId++);
            response.a(exchange.b().c().f());
            response.a(org.a.a.a.a.b_2.c.ACK);
            // The serialized bytes are only logged; the response is sent unchanged by the next
            // call.
            byte[] bytes = new org.a.a.a.b.d.b_2().a(response);
            AppLog.debug(TAG, new String(bytes));
            exchange.a(response);
        } catch (Exception e) {
            AppLog.error(TAG, "Failed to get timestamp: ", e);
            exchange.a(new m(org.a.a.a.a.b_2.b_3.INTERNAL_SERVER_ERROR));
        }
    }

    /**
     * Splits the millisecond clock into whole seconds and a nanosecond remainder, e.g. 1234567 ms
     * gives 1234 s and 567 * 1,000,000 = 567,000,000 ns, so the second part always stays below one
     * billion.
     */
    private static at buildTimestamp() {
        long now = System.currentTimeMillis();
        return at.e()
                .a(now / 1000)
                .a((int) ((now % 1000) * 1000000))
                .build();
    }
}
