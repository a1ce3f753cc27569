package com.bosch.ebike.app.common.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bosch.ebike.R;

/**
 * Addresses of the legal documents (from the app's configuration strings) and opening them in a
 * browser.
 */
public final class ExternalLinks {

    /**
     * Tag under which this class writes its log entries.
     */
    private static final String TAG = "ExternalLinks";

    private ExternalLinks() {
    }

    /**
     * Opens the address in the browser; logs when no app can show it.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Started from any context, also the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Without a browser or another app for the address, startActivity throws; the user then
        // sees nothing and only the log entry remains.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLog.warn(TAG, "No app to open " + url);
        }
    }

    /**
     * Addresses come from string resources, so a translated or region-specific resource file can
     * point to its own document.
     */
    public static String getPrivacyPolicyUrl(Context context) {
        return context.getString(R.string.link_privacy_policy_url);
    }

    public static String getServiceDescriptionUrl(Context context) {
        return context.getString(R.string.link_service_description_url);
    }

    public static String getTermsAndConditionsUrl(Context context) {
        return context.getString(R.string.link_terms_and_conditions_url);
    }

    public static String getConsumerInformationUrl(Context context) {
        return context.getString(R.string.link_consumer_information_url);
    }

    public static String getUnfairClausesUrl(Context context) {
        return context.getString(R.string.link_unfair_clauses_url);
    }
}
