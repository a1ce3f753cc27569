package com.bosch.ebike.nyon.internal.registry;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helper class for creating the HTTP time stamp.
 */
public class DateUtils2 {

    public static String getHttpDate() {
        // Uses the US locale so day and month names stay English whatever the device language is.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss'GMT'Z", Locale.US);

        return sdf.format(new Date());
    }
}
