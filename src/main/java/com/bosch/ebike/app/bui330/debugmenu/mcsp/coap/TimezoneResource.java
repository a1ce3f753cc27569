package com.bosch.ebike.app.bui330.debugmenu.mcsp.coap;

import com.bosch.ebike.app.common.communication.coap.protobuf.coap.TimezoneProtos;
import com.bosch.ebike.app.common.util.AppLog;

import java.util.TimeZone;

import org.a.a.a.a.m;

public class TimezoneResource extends org.a.a.a.a_2 {

    private static final String TAG = "f";

    public TimezoneResource() {
        super("timezone");

        b().a("Timezone Resource");
    }

    /**
     * Get the default time zone ID.
     */
    @Override
    public void b(org.a.a.a.d.a.a_2 exchange) {
        try {
            // The zone ID is read on every request, so a change of the device time zone is
            // reported without restarting the resource.
            String zone = TimeZone.getDefault().getID();

            TimezoneProtos.Timezone timezone =
                    TimezoneProtos.Timezone.newBuilder()
                            .setTimezone(zone)
                            .build();

            m response = new m(org.a.a.a.a.b_2.b_3.CONTENT);
            response.b(timezone.toByteArray());
            exchange.a(response);
        } catch (Exception e) {
            // Any failure, including protobuf building, answers with INTERNAL_SERVER_ERROR instead
            // of leaving the exchange unanswered.
            AppLog.error(TAG, "Failed to get timezone: ", e);
            exchange.a(new m(org.a.a.a.a.b_2.b_3.INTERNAL_SERVER_ERROR));
        }
    }
}
