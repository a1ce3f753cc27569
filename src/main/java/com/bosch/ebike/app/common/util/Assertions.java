/*
 * Reports a failed check without throwing. The message is wrapped in a private RuntimeException
 * only so that a stack trace is captured. It is then logged as an error and sent as an
 * "assert_failed" analytics event with the file, method and line of one trace frame.
 */
package com.bosch.ebike.app.common.util;

import android.os.Bundle;

import com.bosch.ebike.app.common.AppServices;

public class Assertions {

    private static final String TAG = "e";

    private static class AssertionFailure extends RuntimeException {
        public AssertionFailure(String message) {
            super(message);
        }
    }

    public static void assertFail(String message) {
        reportAssertion(new AssertionFailure(message), 1);
    }

    private static void reportAssertion(Throwable throwable, int stackFrameIndex) {
        AppLog.error(TAG, throwable.getMessage(), throwable);
        // Guards the array index. A trace with fewer frames than the index still gets the log
        // entry, but no analytics event is sent.
        if (throwable.getStackTrace().length > stackFrameIndex) {
            StackTraceElement stackElement = throwable.getStackTrace()[stackFrameIndex];
            Bundle params = new Bundle();
            params.putString("file_name", stackElement.getFileName());
            params.putString("function", stackElement.getMethodName());
            params.putInt("line", stackElement.getLineNumber());
            AppServices.getInstance().getAnalytics().logEvent("assert_failed", params);
        }
    }

    public static void assertTrue(boolean condition, String message) {
        if (!condition) {
            assertFail(message);
        }
    }
}
