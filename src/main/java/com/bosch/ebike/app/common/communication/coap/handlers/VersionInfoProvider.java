/*
 * Turns the app's version name and the OS version string into VersionProtos.Version messages by
 * splitting each on dots and parsing the parts as major, minor, bugfix and internal. Any part
 * count or text it cannot parse yields null instead of an exception.
 */
package com.bosch.ebike.app.common.communication.coap.handlers;

import android.content.Context;

import com.bosch.ebike.app.common.communication.coap.protobuf.VersionProtos;
import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.common.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VersionInfoProvider {

    private static final String TAG = "b";

    private final Context context;

    public VersionInfoProvider(Context context) {
        this.context = context;
    }

    /**
     * Reads parts by position: two give major.minor with bugfix and internal 0, three add bugfix,
     * and four add internal. More than four returns null without logging; fewer than two or a
     * non-numeric part throws inside the try, is logged and returns null.
     */
    private VersionProtos.Version parseVersion(List<String> versionStringParts) {
        int major, minor, bugfix = 0, internal = 0
        ;
        try {
            major = Integer.parseInt(versionStringParts.get(0));
            minor = Integer.parseInt(versionStringParts.get(1));

            if (versionStringParts.size() == 4) {
                bugfix = Integer.parseInt(versionStringParts.get(2));
                internal = Integer.parseInt(versionStringParts.get(3));
            } else if (versionStringParts.size() == 3) {
                bugfix = Integer.parseInt(versionStringParts.get(2));
            } else if (versionStringParts.size() != 2){
                return null;
            }
        } catch (Exception e) {
            AppLog.warn(TAG, "Failed to parse version string: " + e.getMessage());
            return null;
        }

        return VersionProtos.Version.newBuilder()
                .setMajor(major)
                .setMinor(minor)
                .setBugfix(bugfix)
                .setInternal(internal)
                .build();
    }

    public VersionProtos.Version getAppVersion() {
        String appVersionString = AppUtils.getAppVersionName(context);
        if (null == appVersionString) {
            return null;
        }
        String[] split = appVersionString.split("\\.");
        List<String> stringList = new ArrayList<>();
        // Only four-part versions are taken; a suffix after '-' or '_' in the last part is dropped
        if (split.length == 4) {
            stringList.add(split[0]);
            stringList.add(split[1]);
            stringList.add(split[2]);
            String[] split2 = split[3].split("[-_]");
            if (split2.length > 0) {
                stringList.add(split2[0]);
            } else {
                return null;
            }
        }

        return parseVersion(stringList);
    }

    public VersionProtos.Version getSystemVersion() {
        String osVersion = AppUtils.getOsVersion();
        if (null == osVersion) {
            return null;
        }
        return parseVersion(Arrays.asList(osVersion.split("\\.")));
    }
}
