/*
 * Maps the Accept media-type string of a request to an API version and compares versions. Only the
 * three exact strings give VERSION_2 to VERSION_4. Other strings whose number is above 4 give
 * TOO_LARGE, and everything else gives UNDEFINED. Declaration order matters, because latest()
 * returns the last constant.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http;

public enum ApiVersion {
    UNDEFINED(""),
    TOO_LARGE(""),
    VERSION_2("application/vnd.ebike-connect.com.v2+json, application/json"),
    VERSION_3("application/vnd.ebike-connect.com.v3+json, application/json"),
    VERSION_4("application/vnd.ebike-connect.com.v4+json, application/json");

    private final String mimeType;

    ApiVersion(String mimeType) {
        this.mimeType = mimeType;
    }

    public static ApiVersion fromMimeType(String mimeType) {
        // The argument must not be null, because a switch on a null String throws
        // NullPointerException.
        switch (mimeType) {
            case "application/vnd.ebike-connect.com.v2+json, application/json":
                return VERSION_2;
            case "application/vnd.ebike-connect.com.v3+json, application/json":
                return VERSION_3;
            case "application/vnd.ebike-connect.com.v4+json, application/json":
                return VERSION_4;
            default:
                // Strips the fixed prefix and suffix to leave the number. A v7 string leaves "7",
                // which parses to 7 and so gives TOO_LARGE. A v1 string, or a non-numeric
                // remainder, falls through to UNDEFINED.
                String version = mimeType.replace("application/vnd.ebike-connect.com.v", "")
                        .replace("+json, application/json", "");
                try {
                    int intVersion = Integer.valueOf(version);
                    if (intVersion > 4) return TOO_LARGE;
                } catch (NumberFormatException ignored) {
                }
                return UNDEFINED;
        }
    }

    public static ApiVersion latest() {
        ApiVersion[] versions = values();
        return versions[versions.length - 1];
    }

    public boolean supports(ApiVersion version) {
        if (version.equals(TOO_LARGE)) {
            return false;
        }
        if (version.equals(UNDEFINED)) {
            return true;
        }

        // Compares media types as plain strings. VERSION_4 supports VERSION_2 because the v2
        // string sorts before the v4 one. A version does not support itself, since equal strings
        // compare to 0.
        return version.mimeType.compareTo(mimeType) < 0;
    }
}
