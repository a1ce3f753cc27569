/*
 * Answers GET requests on the "version" CoAP resource with one protobuf message holding two
 * version numbers. The app's version is parsed from its version name, and the operating system's
 * from the Android release string. Both go through regular expressions and one shared parser into
 * major, minor and bugfix parts, with internal always 0. If either version cannot be read or
 * parsed, the client gets an internal server error instead of a partial answer.
 */
package com.bosch.ebike.app.bui330.debugmenu.mcsp.coap;

import android.content.Context;
import android.os.Build;

import com.bosch.ebike.app.common.communication.coap.protobuf.coap.VersionProtos;
import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.common.util.AppUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.californium.core.coap.Response;

public class VersionResource extends org.eclipse.californium.core.CoapResource {

    private static final String TAG = "h";

    /**
     * Needed only to look up the app's version name.
     */
    private final Context context;

    public VersionResource(final Context context) {
        super("version");

        getAttributes().setTitle("Version Resource");

        this.context = context;
    }

    /**
     * Get the app version and the operating system version.
     */
    @Override
    public void handleGET(org.eclipse.californium.core.server.resources.CoapExchange exchange) {
        try {
            VersionNumber appVersion = readAppVersion();

            if (appVersion == null) {
                sendInternalError(exchange);

                return;
            }

            VersionNumber osVersion = readOsVersion();

            if (osVersion == null) {
                sendInternalError(exchange);

                return;
            }

            // Nests two version sub-messages: the app's numbers go under the software version
            // field and the OS numbers under the operation software version field.
            VersionProtos.Version appVersionProto =
                    VersionProtos.Version.newBuilder()
                            .setSoftwareVersion(com.bosch.ebike.app.common.communication.coap.protobuf
                                    .VersionProtos.Version.newBuilder()
                                    .setMajor(appVersion.major)
                                    .setMinor(appVersion.minor)
                                    .setBugfix(appVersion.bugfix)
                                    .setInternal(appVersion.internal))
                            .setOperationSoftwareVersion(com.bosch.ebike.app.common.communication
                                    .coap.protobuf.VersionProtos.Version.newBuilder()
                                    .setMajor(osVersion.major)
                                    .setMinor(osVersion.minor)
                                    .setBugfix(osVersion.bugfix)
                                    .setInternal(osVersion.internal))
                            .build();

            Response response = new Response(org.eclipse.californium.core.coap.CoAP.ResponseCode.CONTENT);
            response.setPayload(appVersionProto.toByteArray());
            exchange.respond(response);
        } catch (Exception e) {
            AppLog.error(TAG, "Failed to get app version: ", e);
            sendInternalError(exchange);
        }
    }

    private VersionNumber readAppVersion() {
        String versionName = AppUtils.getAppVersionName(this.context);

        if (versionName == null) {
            return null;
        }

        // Requires three dot-separated numbers followed by a '-', '|' or '_' character. For
        // "3.12.4-release" this yields 3, 12 and 4. A bare "3.12.4" has no match, which leads to
        // an error response.
        Pattern pattern = Pattern.compile("(\\d+?)\\.(\\d+?)\\.(\\d+?)[-|_]");
        Matcher matcher = pattern.matcher(versionName);

        return parseVersion(matcher);
    }

    private VersionNumber readOsVersion() {
        String versionName = Build.VERSION.RELEASE;

        if (versionName == null) {
            return null;
        }

        // Accepts one to three dot-separated numbers; an OS release such as "9" or "10.0" is read
        // with the missing parts set to 0.
        Pattern pattern = Pattern.compile("(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?");
        Matcher matcher = pattern.matcher(versionName);

        return parseVersion(matcher);
    }

    /**
     * Uses the first match found anywhere in the input. Groups 2 and 3 may be absent under the OS
     * pattern and then default to 0, so "12" becomes 12.0.0. Returns null when nothing matches or
     * when a digit run is too large for an int and parseInt throws. Every result gets internal set
     * to 0.
     */
    private VersionNumber parseVersion(Matcher matcher) {
        if (!matcher.find()) {
            return null;
        }

        int major;
        int minor;
        int bugfix;

        try {
            major = Integer.parseInt(matcher.group(1));
            minor = matcher.group(2) == null ? 0 : Integer.parseInt(matcher.group(2));
            bugfix = matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3));
        } catch (Exception e) {
            AppLog.warn(TAG, "Failed to parse version string: " + e
                    .getMessage());

            return null;
        }

        return new VersionNumber(major, minor, bugfix, 0);
    }

    private void sendInternalError(org.eclipse.californium.core.server.resources.CoapExchange exchange) {
        exchange.respond(new Response(org.eclipse.californium.core.coap.CoAP.ResponseCode.INTERNAL_SERVER_ERROR));
    }

    /**
     * Plain holder for the four parts copied into the protobuf message; only parseVersion creates
     * it.
     */
    private class VersionNumber {

        final int major;
        final int minor;
        final int bugfix;
        final int internal;

        VersionNumber(int major, int minor, int bugfix, int internal) {
            this.major = major;
            this.minor = minor;
            this.bugfix = bugfix;
            this.internal = internal;
        }
    }
}
