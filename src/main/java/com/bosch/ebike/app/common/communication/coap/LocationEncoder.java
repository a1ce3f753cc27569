/*
 * Converts a LocationData into protobuf bytes by scaling floating values to integers, with each
 * cast truncating toward zero. A position message is nested inside an outer message that adds the
 * timestamp, speed and bearing.
 */
package com.bosch.ebike.app.common.communication.coap;

import com.bosch.ebike.app.common.communication.coap.protobuf.LocationProtos;
import com.google.protobuf.Timestamp;

final class LocationEncoder {

    static byte[] encode(LocationData data) {

        Timestamp timestamp = buildTimestamp(data.timestamp);
        LocationProtos.Location.Builder locationBuilder = buildLocationBuilder(data.latitude, data.longitude);

        if (data.accuracyHorizontal != null) {
            // For example, 3.47 becomes 34.7 and is sent as 34.
            double accuracy = data.accuracyHorizontal * 10;
            locationBuilder.setAccuracyHorizontal((int) accuracy);
        }

        if (data.altitude != null) {
            // For example, 250.5 becomes 25050 − 8192 = 16858.
            double altitude = (data.altitude * 100) - 8192;
            locationBuilder.setAltitudeAbsolute((int) altitude);
        }

        if (data.accuracyVertical != null) {
            double accuracyVertical = data.accuracyVertical * 100;
            locationBuilder.setAccuracyVertical((int) accuracyVertical);
        }

        com.bosch.ebike.app.common.communication.coap.protobuf.coap.LocationProtos.Location.Builder builder =
                com.bosch.ebike.app.common.communication.coap.protobuf.coap.LocationProtos.Location.newBuilder()
                .setLocation(locationBuilder.build())
                .setTimestamp(timestamp);

        if (data.speed != null) {
            // Speed and bearing both keep two decimals; 5.555 becomes 555.
            builder.setSpeed(((int) (data.speed * 100)));
        }

        if (data.bearing != null) {
            builder.setBearing(((int) (data.bearing * 100)));
        }

        return builder.build().toByteArray();
    }

    /**
     * Seven decimal places are kept; 48.1234567 becomes 481234567.
     */
    static LocationProtos.Location.Builder buildLocationBuilder(double latitude, double longitude) {
        return LocationProtos.Location.newBuilder()
                .setLatitudeAbsolute((int) (latitude * 10000000d))
                .setLongitudeAbsolute((int) (longitude * 10000000d));
    }

    /**
     * Splits milliseconds into whole seconds and nanoseconds; 1500 becomes 1 s and 500000000 ns.
     */
    static Timestamp buildTimestamp(long timestamp) {
        return Timestamp.newBuilder()
                .setSeconds(timestamp / 1000)
                .setNanos((int) (timestamp % 1000) * 1000000)
                .build();
    }

}
