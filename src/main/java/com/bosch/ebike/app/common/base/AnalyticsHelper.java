/*
 * Configures Firebase analytics user properties and switches collection on or off, using the
 * shared analytics instance from AppServices. Call setAppProperties first, because it leaves
 * collection disabled. setAnalyticsEnabled(true) later turns collection back on and records the
 * screen resolution, but only once the user profile is synced. joinWithArrow builds "from -> to"
 * strings for event text.
 */
package com.bosch.ebike.app.common.base;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.bosch.ebike.app.common.AppServices;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Helper class for analytics logging of views activity.
 */
public final class AnalyticsHelper {
    /**
     * Flavor and build type are set as user properties, so every later event carries them.
     */
    public static void setAppProperties(FirebaseAnalytics analytics, String appFlavor, String
            appBuildType) {
        // collection starts disabled
        analytics.setAnalyticsCollectionEnabled(false);

        analytics.setUserProperty("app_flavor", appFlavor);
        analytics.setUserProperty("app_build_type", appBuildType);
    }

    public static void setAnalyticsEnabled(Context context, boolean enabled) {
        AppServices.getInstance().getAnalytics().setAnalyticsCollectionEnabled(enabled);

        // Enabling is the only path here that records the resolution, so it is set again each time
        // collection is switched on.
        if (enabled) {
            logScreenResolution((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        }
    }

    public static void logScreenResolution(WindowManager wm) {
        if (AppServices.getInstance().getUserManager().isUserProfileSynced()) {
            FirebaseAnalytics analytics = AppServices.getInstance().getAnalytics();
            DisplayMetrics metrics = new DisplayMetrics();
            // getRealMetrics gives the full display size without subtracting system bars. For
            // example, 1080 by 1920 pixels is stored as "1080x1920".
            wm.getDefaultDisplay().getRealMetrics(metrics);
            analytics.setUserProperty("app_screen_resolution", metrics.widthPixels + "x" + metrics
                    .heightPixels);
        }
    }

    /**
     * Example: ("Home", "Map") returns "Home -> Map". A null argument is appended as the text
     * "null".
     */
    public static String joinWithArrow(String from, String to) {
        StringBuilder builder = new StringBuilder();
        builder.append(from);
        builder.append(" -> ");
        builder.append(to);
        return builder.toString();
    }

    /**
     * User login provider.
     */
    public enum LoginProvider {
        BOSCH,
        /**
         * Stands for the Facebook login.
         */
        FACEBOOK,
        /**
         * Stands for the Google login.
         */
        GOOGLE
    }
}
