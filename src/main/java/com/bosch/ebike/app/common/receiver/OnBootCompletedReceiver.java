/*
 * Only logs a verbose message when its broadcast arrives; the context and intent are not otherwise
 * used and no state changes.
 */
package com.bosch.ebike.app.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bosch.ebike.app.common.util.AppLog;

/**
 * Receives boot-related broadcast intents.
 */
public class OnBootCompletedReceiver extends BroadcastReceiver {
    private static final String logTag = OnBootCompletedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.verbose(logTag, "On boot completed.");
    }
}
