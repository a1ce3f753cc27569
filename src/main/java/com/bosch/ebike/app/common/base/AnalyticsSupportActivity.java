package com.bosch.ebike.app.common.base;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.bosch.ebike.app.common.AppServices;

/**
 * Base class used to track screens in analytics.
 */
public abstract class AnalyticsSupportActivity extends DialogFragment implements ScreenTracked {

    @Override
    public void onStart() {
        super.onStart();
        // manually log screens
        logEvent(getScreenName(), null);
    }

    /**
     * Logs an event.
     *
     * @param name       the event name, corresponding to the name of the screen.
     * @param parameters the event parameters.
     */
    protected void logEvent(String name, Bundle parameters) {
        if (AppServices.getInstance().getUserManager().isUserProfileSynced()) {
            AppServices.getInstance().getAnalytics().logEvent(name, parameters);
        }
    }
}
