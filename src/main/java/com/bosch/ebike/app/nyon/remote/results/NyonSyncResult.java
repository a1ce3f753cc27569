/*
 * Holds the outcome of a Nyon sync call as one of two values: a system-set result from a
 * successful request, or an error code from the REST layer. The two static factories are the only
 * way in, and each leaves the other field null.
 */
package com.bosch.ebike.app.nyon.remote.results;

import com.bosch.ebike.app.common.rest.ErrorCode;

import java.io.Serializable;

public final class NyonSyncResult implements Serializable {
    private final ErrorCode restResult;
    private final PostSystemSetResult systemSetResult;

    public static NyonSyncResult fromSystemSet(final PostSystemSetResult systemSetDTO) {
        return new NyonSyncResult(systemSetDTO, null);
    }

    public static NyonSyncResult fromRestResult(final ErrorCode restResult) {
        return new NyonSyncResult(null, restResult);
    }

    private NyonSyncResult(final PostSystemSetResult systemSetResult, final ErrorCode restResult) {
        this.systemSetResult = systemSetResult;
        this.restResult = restResult;
    }

    public ErrorCode getRestResult() {
        return restResult;
    }

    public PostSystemSetResult getSystemSetResult() {
        return systemSetResult;
    }

    /**
     * Decided by the error field alone, so a result from fromSystemSet counts as a system set even
     * when the payload passed to it was null.
     */
    public boolean isSystemSet() {
        return restResult == null;
    }
}
