package com.bosch.ebike.nyon.internal.registry;

import java.nio.charset.Charset;

/**
 * Utility class for byte array operations.
 */
public class ByteUtils {

    /**
     * Converts a byte array to an int value
     *
     * @param value
     *            byte array
     * @return int value as part of the byte array
     */
    public static int bytesToInt(byte[] value) {
        // Little-endian: byte 0 is least significant, so {0x01, 0x02} gives 513; only the first
        // four bytes fit in an int, and later shifts wrap around.
        int valueInt = 0;
        for (int i = 0; i < value.length; i++) {
            int shift = i * 8;
            // Masking stops sign extension, so byte 0xFF adds 255 instead of -1.
            valueInt += (value[i] & 0xFFL) << shift;
        }
        return valueInt;
    }

    public static String bytesToString(byte[] value) {
        return new String(value, Charset.forName("UTF-8"));
    }

    /**
     * Converts int to a byte array.
     *
     * @param i
     *            int value
     * @return byte array
     */
    public static byte[] intToBytes(int i) {
        // Little-endian counterpart of bytesToInt; the round trip returns the same int.
        byte[] result = new byte[4];

        for (int j = 0; j < 4; j++) {
            result[j] = (byte) ((i >>> (j * 8)) & 0xFF);
        }
        return result;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder(bytes.length * 2);
        for (byte anArray : bytes) {
            // Two lowercase hex digits per byte, so {0x0A} gives "0a".
            stringBuilder.append(String.format("%02x", anArray & 0xFF));
        }
        return stringBuilder.toString();
    }
}
