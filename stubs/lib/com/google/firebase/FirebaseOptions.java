// Stand-in for Firebase's FirebaseOptions (not served by any registry): the application id a Firebase app is made with.
package com.google.firebase;

import android.content.Context;
import android.text.TextUtils;

public final class FirebaseOptions {
    private final String applicationId;

    private FirebaseOptions(String applicationId) {
        if (TextUtils.isEmpty(applicationId)) {
            throw new IllegalStateException("ApplicationId must be set.");
        }
        this.applicationId = applicationId;
    }

    /** The options in the app's google_app_id string resource, or null when it has none. */
    public static FirebaseOptions fromResource(Context context) {
        int id = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
        if (id == 0) {
            return null;
        }
        String applicationId = context.getString(id);
        return TextUtils.isEmpty(applicationId) ? null : new FirebaseOptions(applicationId);
    }

    public String getApplicationId() {
        return applicationId;
    }

    public static final class Builder {
        private String applicationId;

        public Builder(FirebaseOptions options) {
            this.applicationId = options.applicationId;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions(applicationId);
        }
    }
}
