/*
 * Holds one global static switch, debugEnabled, false until set.
 */
package com.bosch.ebike.app.common;

public class CommonFlags {

    public static boolean debugEnabled;
}
