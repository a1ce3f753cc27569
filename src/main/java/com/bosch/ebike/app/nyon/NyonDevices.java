/*
 * Helpers for matching Nyon devices. getShortName takes the last four title characters.
 * areSameDevice counts two nulls as equal and one null as different, and otherwise compares serial
 * numbers through isAccepted.
 */
package com.bosch.ebike.app.nyon;

import com.bosch.ebike.nyon.internal.business.http.StringUtils;

/**
 * This helper class combines methods to deal with {@code NyonDevice}
 */
public final class NyonDevices {

    public static String getShortName(NyonDevice device) {
        return StringUtils.lastChars(device.getTitle(), 4);
    }

    public static boolean areSameDevice(NyonDevice device, NyonDevice otherDevice) {
        if (device == null || otherDevice == null) {
            return device == otherDevice;
        } else {
            return device.isAccepted(otherDevice);
        }
    }
}
