package com.bosch.ebike.nyon.internal.business.http;

/**
 * String helpers for device names such as "Nyon 1234", whose last characters are the display's
 * identifier.
 */
public final class StringUtils {

    /**
     * Only static helpers, so no instances.
     */
    private StringUtils() {
    }

    /**
     * Returns the last {@code count} characters of {@code value}, or the whole value when it is
     * shorter.
     */
    public static String lastChars(String value, int count) {
        // A null value is returned as is, and so is a value no longer than count. Example: ("Nyon
        // 1234", 4) gives "1234".
        if (value == null || value.length() <= count) {
            return value;
        }
        // count must not be negative, or substring throws.
        return value.substring(value.length() - count);
    }

    /**
     * Returns the trailing {@code count} characters of {@code value} (the identifier part of a
     * device name).
     */
    public static String substringFrom(String value, int count) {
        // Gives exactly the same result as lastChars.
        return lastChars(value, count);
    }
}
