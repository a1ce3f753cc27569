package com.bosch.ebike.app.common.base;

/**
 * Base interface for activities which has been tracked in the application process.
 */
public interface ScreenTracked {
    /**
     * @return name for the Screen Tracked Activity.
     */
    String getScreenName();
}
