/*
 * Translates in both directions between the three backend gender ids and their localized labels,
 * using two maps filled once in the constructor from string resources. Unknown input is logged and
 * mapped to an empty string rather than null.
 */
package com.bosch.ebike.app.ui.settings.profile;

import android.content.Context;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.util.AppLog;

import java.util.HashMap;

/**
 * Maps between gender backend ids and localized strings for display to user.
 */
class GenderMapper {
    private final static String TAG = "d";
    /**
     * Keyed by localized text; if two labels had identical text, the later put would overwrite the
     * earlier entry.
     */
    private final HashMap<String, String> genderIdByLabel = new HashMap<>();
    private final HashMap<String, String> genderLabelById = new HashMap<>();

    GenderMapper(Context context) {
        String unspecifiedGender = context.getString(R.string.user_profile_gender_unspecified);
        String maleGender = context.getString(R.string.user_profile_gender_male);
        String femaleGender = context.getString(R.string.user_profile_gender_female);

        genderIdByLabel.put(unspecifiedGender, "unspecified");
        genderIdByLabel.put(maleGender, "male");
        genderIdByLabel.put(femaleGender, "female");

        genderLabelById.put("unspecified", unspecifiedGender);
        genderLabelById.put("male", maleGender);
        genderLabelById.put("female", femaleGender);
    }

    /**
     * Example: the localized male label gives "male", while a label from another locale or a typo
     * logs an error and returns "".
     */
    String toBackendId(String genderLabel) {
        String backendId = genderIdByLabel.get(genderLabel);
        if (backendId == null) {
            // Unexpected value
            AppLog.error(TAG, "Unexpected gender value received: " + genderLabel);
        }
        return (backendId == null) ? "" : backendId;
    }

    /**
     * Inverse of toBackendId; an id other than unspecified, male or female is logged and yields
     * "".
     */
    String toLabel(String genderId) {
        String label = genderLabelById.get(genderId);
        if (label == null) {
            // Unexpected gender backend-id
            AppLog.error(TAG, "Unexpected gender backend id: '" + genderId + "'");
        }
        return (label == null) ? "" : label;
    }
}
