/*
 * Holds one global static switch, forceOffline, set by AppServices.initialize.
 */
package com.bosch.ebike.app.common;

public final class ServiceFlags {

    public static boolean forceOffline;
}
