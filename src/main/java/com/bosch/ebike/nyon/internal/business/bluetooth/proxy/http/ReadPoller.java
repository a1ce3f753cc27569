/*
 * Processing state whose process() only writes a debug log entry and does nothing else.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http;

import com.bosch.ebike.app.common.util.AppLog;

public class ReadPoller extends RelayThread {
    private static final String TAG = "i";

    @Override
    public void process() {
        AppLog.debug(TAG, "Keep reading");
    }
}
