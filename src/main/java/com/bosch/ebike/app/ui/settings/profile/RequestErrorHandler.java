package com.bosch.ebike.app.ui.settings.profile;

import com.bosch.ebike.app.common.rest.ErrorCode;

/**
 * Interface for notifying the caller about result of request that could fail. Notification allows
 * to react to specific errors, so another dialog or UI elements can be guided that appropriate
 * action is required.
 */
public interface RequestErrorHandler {
    /**
     * Returns true when the error was shown to the user here, false when the caller must handle
     * it.
     */
    boolean handleError(ErrorCode errorCode);
    void onRequestFinished();
}
