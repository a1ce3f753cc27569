package com.bosch.ebike.app.common.bui;

import com.bosch.ebike.app.common.util.AppLog;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses the /endpoint response of a BUI into a list of endpoint names
 */
public final class BuiEndpointParser {
    private static final String TAG = "c";

    private BuiEndpointParser() {
    }

    /**
     * Reads records of one identifier byte, one length byte, then the value. Only identifier 10
     * yields an endpoint, and other records are skipped along with their value bytes. Returns
     * null on a read failure, and an empty list for an empty payload.
     */
    public static List<String> parseEndpoints(final byte[] payload) {
        List<String> endpoints = new ArrayList<>();
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(payload));
        while (true) {
            try {
                if (dis.available() <= 0) {
                    break;
                }
                byte contentFormatIdentifier = dis.readByte();
                // This is a signed byte, so a length above 127 is negative and makes the array
                // allocation throw.
                byte contentFormatLength = dis.readByte();
                switch (contentFormatIdentifier) {
                    case 10:
                        byte[] endpointIdentifier = new byte[contentFormatLength];
                        // The return value is ignored, so a short read leaves trailing zero bytes
                        // in the name.
                        dis.read(endpointIdentifier, 0, contentFormatLength);
                        // Decoding uses the platform charset, not a fixed one.
                        endpoints.add(new String(endpointIdentifier, Charset.defaultCharset()));
                        break;
                    default:
                        dis.skipBytes(contentFormatLength & 0xFF);
                        break;
                }
            } catch (IOException e) {
                AppLog.error(TAG, "Failed to parse /endpoint response from BUI", e);
                return null;
            }
        }
        return endpoints;
    }

}
