/*
 * Holds a user profile in final fields and converts it between four shapes: SQLite rows
 * (toContentValues and the Cursor constructor), REST objects (fromRest and toUpdateRequest),
 * protobuf messages (toProto), and the mutable UserBuilder, which derives changed copies. Any
 * field may be null, and each conversion decides per field whether a null, zero or empty value is
 * written, skipped or replaced by a default. Consent flags are nullable Booleans inside the
 * object, but the is-getters read null as false, so a row written and then read back never holds a
 * null flag. Addresses are kept in the database as JSON text through Gson, and the date of birth
 * is a "yyyy-MM-dd" string that is parsed only when a Date or a protobuf Timestamp is needed.
 */
package com.bosch.ebike.app.common.user;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.bosch.ebike.app.common.communication.coap.protobuf.coap.IotSettingsProtos;
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.UserProtos;
import com.bosch.ebike.app.common.persistence.SqliteTableUtil;
import com.bosch.ebike.app.common.rest.dto.UserProfile;
import com.bosch.ebike.app.common.rest.dto.UserProfileUpdate;
import com.bosch.ebike.app.common.user.model.Address;
import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.common.util.AppUtils;
import com.google.gson.Gson;
import com.google.protobuf.Timestamp;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * User profile, convertible from and to database rows, REST objects and protobuf messages.
 */
@SuppressWarnings({ "PMD.ExcessivePublicCount", "PMD.TooManyFields" })
public class User implements Serializable {

    // Log tag used by parseDateOfBirth when a stored date cannot be parsed.
    private static final String TAG = "a";

    private final String userId;
    private final String email;
    private final String firstName;
    private final String lastName;
    private final Address homeAddress;
    private final Address workAddress;
    private final String dateOfBirth;
    private final String gender;
    private final Double height;
    private final String twitter;
    private final String facebook;
    private final String picture;
    private final Double weight;
    private final Integer activityLevel;
    private final String language;
    private final Integer languageConfirmed;
    private final String units;
    private final String timeFormat;
    private final String dateFormat;
    private final Integer overallFitness;
    private final Integer detailedFitness;
    private final Integer pedelec;
    // Consent flags and their since-strings stay null when the source gave no value; null is kept
    // apart from false so that toUpdateRequest and toProto can leave the field out instead of
    // sending false.
    private final Boolean fitnessDataAllowed;
    private final String fitnessDataAllowedSince;
    private final Boolean newsletterAllowed;
    private final Boolean geoDataAllowed;
    private final String geoDataAllowedSince;
    private final Boolean analyticsAllowed;
    private final String analyticsAllowedSince;
    // Sent in the update request when non-null and stored in the database, but not carried into
    // the protobuf message.
    private final Integer acknowledgedIotpVersion;

    // Reads every column by name from the cursor's current row, so the caller must have moved the
    // cursor onto a row first.
    public static User fromCursor(Cursor cursor) {
        return new User(cursor);
    }

    // Takes the REST values unchanged; normalisation such as lowercasing units happens only later,
    // in toContentValues.
    public static User fromRest(UserProfile userProfile) {
        return new User(userProfile);
    }

    // Produces the keys that the Cursor constructor reads back, so a stored user mostly
    // round-trips; the two exceptions are that empty units get a default and null consent flags
    // become 0.
    public ContentValues toContentValues() {
        Gson gson = new Gson();
        ContentValues values = new ContentValues();
        values.put("user_id", getUserId());
        values.put("email", getEmail());
        values.put("first_name", getFirstName());
        values.put("last_name", getLastName());
        // Addresses are stored as JSON text, and the Cursor constructor turns that text back into
        // Address objects with Gson.
        values.put("home_address", gson.toJson(getHomeAddress()));
        values.put("work_address", gson.toJson(getWorkAddress()));
        values.put("date_of_birth", getDateOfBirth());
        values.put("gender", getGender());
        values.put("height", getHeight());
        values.put("twitter", getTwitter());
        values.put("facebook", getFacebook());
        values.put("picture", getPicture());
        values.put("weight", getWeight());
        values.put("activity_level", getActivityLevel());
        values.put("language", getLanguage());
        values.put("language_confirmed", getLanguageConfirmed());
        // Units are normalised before storage, e.g. "Metric" is stored as "metric"; when units are
        // null or empty, the row gets "metric" if AppUtils.isRegionSupported() returns true and
        // "imperial" otherwise, while this object's own field stays unchanged.
        if (!TextUtils.isEmpty(getUnits())) {
            values.put("units", getUnits().toLowerCase());
        } else {
            if (AppUtils.isRegionSupported()) {
                values.put("units", "metric");
            } else {
                values.put("units", "imperial");
            }
        }

        values.put("time_format", getTimeFormat());
        values.put("date_format", getDateFormat());
        values.put("overall_fitness", getOverallFitness());
        values.put("detailed_fitness", getDetailedFitness());
        values.put("pedelec", getPedelec());
        // The is-getters map null to false, so an unknown flag is stored as 0 and reads back as
        // false, not null.
        values.put("fitness_data", isFitnessDataAllowed() ? 1 : 0);
        values.put("fitness_data_since", getFitnessDataAllowedSince());
        values.put("newsletter_allowed", isNewsletterAllowed() ? 1 : 0);
        values.put("geo_data", isGeoDataAllowed() ? 1 : 0);
        values.put("geo_data_since", getGeoDataAllowedSince());
        values.put("analytics", isAnalyticsAllowed() ? 1 : 0);
        values.put("analytics_since", getAnalyticsAllowedSince());
        values.put("acknowledged_iotp_version", getAcknowledgedIotpVersion());
        return values;
    }

    // Builds a partial update: names are always included, and most other values go in only when
    // they are set and in range, so a field that is not sent is left unchanged by the request.
    // Email, user id, addresses, units, time and date formats, fitness values, pedelec and the
    // social links are never sent from here.
    public UserProfileUpdate toUpdateRequest() {
        UserProfileUpdate userProfileUpdate = new UserProfileUpdate();
        List<String> unsetAttributes = new ArrayList<>();
        // Both names are set even when they are null.
        userProfileUpdate.setFirstName(getFirstName());
        userProfileUpdate.setLastName(getLastName());
        if (!TextUtils.isEmpty(getGender())) {
            // An "unspecified" gender is sent as an unset attribute, which deletes the gender field
            if ("unspecified".equals(getGender())) {
                userProfileUpdate.setGender((String) null);
                unsetAttributes.add("gender");
            } else {
                // Gender is lowercased before sending, e.g. "Female" becomes "female"; the
                // "unspecified" check above is case-sensitive, so it must match that exact
                // lowercase string.
                userProfileUpdate.setGender(getGender().toLowerCase());
            }
        }
        if (!TextUtils.isEmpty(getDateOfBirth())) {
            userProfileUpdate.setDateOfBirth(getDateOfBirth());
        } else {
            // If empty, the date of birth is cleared
            userProfileUpdate.setDateOfBirth((String) null);
        }
        // Height and weight must be strictly positive to be sent; a value of 0.0 is treated as not
        // entered and left out.
        if (getHeight() != null && getHeight() > 0) {
            userProfileUpdate.setHeight(getHeight());
        }
        if (getWeight() != null && getWeight() > 0) {
            userProfileUpdate.setWeight(getWeight());
        }
        // Here 0 counts as a valid value, so an activity level of 0 is sent while -1 or null is
        // left out; the same rule applies to languageConfirmed below.
        if (getActivityLevel() != null && getActivityLevel() >= 0) {
            userProfileUpdate.setActivityLevel(getActivityLevel());
        }
        if (getLanguage() != null) {
            userProfileUpdate.setLanguage(getLanguage());
        }
        if (getLanguageConfirmed() != null && getLanguageConfirmed() >= 0) {
            userProfileUpdate.setLanguageConfirmed(getLanguageConfirmed());
        }
        // The raw Boolean fields are tested, so flags that came from REST as null are omitted; a
        // user read from the database always has non-null flags, so all of them are sent.
        if (newsletterAllowed != null) {
            userProfileUpdate.setNewsletterAllowed(newsletterAllowed);
        }
        if (analyticsAllowed != null) {
            userProfileUpdate.setAnalyticsAllowed(isAnalyticsAllowed());
        }
        if (analyticsAllowedSince != null) {
            userProfileUpdate.setAnalyticsAllowedSince(getAnalyticsAllowedSince());
        }
        if (geoDataAllowed != null) {
            userProfileUpdate.setGeoDataAllowed(isGeoDataAllowed());
        }
        if (geoDataAllowedSince != null) {
            userProfileUpdate.setGeoDataAllowedSince(getGeoDataAllowedSince());
        }
        if (fitnessDataAllowed != null) {
            userProfileUpdate.setFitnessDataAllowed(isFitnessDataAllowed());
        }
        if (fitnessDataAllowedSince != null) {
            userProfileUpdate.setFitnessDataAllowedSince(getFitnessDataAllowedSince());
        }
        if (acknowledgedIotpVersion != null) {
            userProfileUpdate.setAcknowledgedIotpVersion(acknowledgedIotpVersion);
        }
        // The unset list is attached only when something was added to it, so a request without an
        // unspecified gender carries no unset attributes.
        if (!unsetAttributes.isEmpty()) {
            userProfileUpdate.setUnsetAttributes(unsetAttributes);
        }
        return userProfileUpdate;
    }

    // Each value is null-checked before it is set because generated protobuf builder setters throw
    // NullPointerException on null; leaving a field unset makes it read as the proto default.
    public UserProtos.User toProto() {
        UserProtos.User.Builder builder = UserProtos.User.newBuilder();

        if (userId != null) {
            builder.setUserId(userId);
        }
        if (email != null) {
            builder.setEmail(email);
        }
        if (firstName != null) {
            builder.setFirstName(firstName);
        }
        if (lastName != null) {
            builder.setLastName(lastName);
        }
        if (homeAddress != null) {
            builder.setHomeAddress(homeAddress.toProto());
        }
        if (workAddress != null) {
            builder.setWorkAddress(workAddress.toProto());
        }
        // Nothing is set when the date is empty or cannot be parsed, so a malformed date simply
        // leaves dateOfBirth out of the message.
        if (!TextUtils.isEmpty(getDateOfBirth())) {
            Date birthDate = parseDateOfBirth();
            if (birthDate != null) {
                long millis = birthDate.getTime();
                // The parsed date is midnight in the device's default time zone, and the division
                // drops the milliseconds, e.g. 1970-01-02 in UTC gives 86,400,000 ms, which
                // becomes 86,400 seconds.
                builder.setDateOfBirth(Timestamp.newBuilder().setSeconds(millis / 1000).build());
            }
        }
        // Gender is always set: fromApiValue matches only the exact strings "male" and "female",
        // so null, "unspecified" or a differently cased value such as "Male" all become Undefined.
        Gender gender = Gender.fromApiValue(getGender());
        if (gender == Gender.MALE) {
            builder.setGender(UserProtos.Gender.Male);
        } else if (gender == Gender.FEMALE) {
            builder.setGender(UserProtos.Gender.Female);
        } else {
            builder.setGender(UserProtos.Gender.Undefined);
        }
        // The same strictly positive rule as in toUpdateRequest, so a height or weight of 0 is
        // left unset rather than sent as 0.
        if (getHeight() != null && getHeight() > 0) {
            builder.setHeight(getHeight());
        }
        if (twitter != null) {
            builder.setTwitter(twitter);
        }
        if (facebook != null) {
            builder.setFacebook(facebook);
        }
        if (picture != null) {
            builder.setPicture(picture);
        }
        if (weight != null && weight > 0) {
            builder.setWeight(weight);
        }
        if (activityLevel != null && activityLevel >= 0) {
            // An activity level of 0 is sent, matching the non-negative rule used in
            // toUpdateRequest.
            builder.setActivityLevel(activityLevel);
        }
        if (language != null) {
            builder.setLanguage(language);
        }
        if (languageConfirmed != null) {
            // not mapped to the proto message
        }
        // Matching is case-insensitive, as the stored units are lowercased. The message has no
        // value for any other units string, so that and null units leave the field unset.
        if (units != null) {
            switch(units.toLowerCase()) {
                case "metric":
                    builder.setUnits(UserProtos.MeasurementUnit.Metric);
                    break;
                case "imperial":
                    builder.setUnits(UserProtos.MeasurementUnit.Imperial);
                    break;
                default:
                    break;
            }
        }
        if (timeFormat != null) {
            builder.setTimeFormat(timeFormat);
        }
        if (dateFormat != null) {
            builder.setDateFormat(dateFormat);
        }
        if (overallFitness != null) {
            builder.setOverallFitness(overallFitness);
        }
        if (detailedFitness != null) {
            builder.setDetailedFitness(detailedFitness);
        }
        if (pedelec != null) {
            // The pedelec value goes into the message's SPedelec field.
            builder.setSPedelec(pedelec);
        }

        // IoT specific settings
        IotSettingsProtos.IotSettings.Builder iotSettingsBuilder = IotSettingsProtos.IotSettings.newBuilder();
        // The IotSettings message is always attached, even when all four flags are null and it
        // ends up empty.
        if (fitnessDataAllowed != null) {
            iotSettingsBuilder.setFitnessDataAllowed(isFitnessDataAllowed());
        }
        if (newsletterAllowed != null) {
            iotSettingsBuilder.setNewsletterAllowed(newsletterAllowed);
        }
        if (geoDataAllowed != null) {
            iotSettingsBuilder.setGeoDataAllowed(isGeoDataAllowed());
        }
        if (analyticsAllowed != null) {
            iotSettingsBuilder.setAnalyticsAllowed(isAnalyticsAllowed());
        }
        if (acknowledgedIotpVersion != null) {
            // not mapped to the proto message
        }
        // Passing the builder makes protobuf build the nested message at this point, so flags set
        // on it after this call would not be included.
        builder.setIotSettings(iotSettingsBuilder);

        return builder.build();
    }

    // Column names match the keys written by toContentValues; changing a key in one place without
    // the other makes that value read back as whatever SqliteTableUtil returns for it.
    private User(Cursor cursor) {
        Gson gson = new Gson();
        userId = SqliteTableUtil.getString(cursor, "user_id");
        email = SqliteTableUtil.getString(cursor, "email");
        firstName = SqliteTableUtil.getString(cursor, "first_name");
        lastName = SqliteTableUtil.getString(cursor, "last_name");
        // Address columns hold Gson JSON, and deserialising it creates new Address objects rather
        // than reusing instances.
        homeAddress = gson.fromJson(SqliteTableUtil.getString(cursor, "home_address"), Address.class);
        workAddress = gson.fromJson(SqliteTableUtil.getString(cursor, "work_address"), Address.class);
        dateOfBirth = SqliteTableUtil.getString(cursor, "date_of_birth");
        gender = SqliteTableUtil.getString(cursor, "gender");
        height = SqliteTableUtil.getNullableDouble(cursor, "height");
        twitter = SqliteTableUtil.getString(cursor, "twitter");
        facebook = SqliteTableUtil.getString(cursor, "facebook");
        picture = SqliteTableUtil.getString(cursor, "picture");
        weight = SqliteTableUtil.getNullableDouble(cursor, "weight");
        activityLevel = SqliteTableUtil.getInt(cursor, "activity_level");
        language = SqliteTableUtil.getString(cursor, "language");
        languageConfirmed = SqliteTableUtil.getInt(cursor, "language_confirmed");
        units = SqliteTableUtil.getString(cursor, "units");
        timeFormat = SqliteTableUtil.getString(cursor, "time_format");
        dateFormat = SqliteTableUtil.getString(cursor, "date_format");
        overallFitness = SqliteTableUtil.getInt(cursor, "overall_fitness");
        detailedFitness = SqliteTableUtil.getInt(cursor, "detailed_fitness");
        pedelec = SqliteTableUtil.getInt(cursor, "pedelec");
        // A flag is true only when its stored value is 1; 0 or any other number gives false, so
        // flags read from the database are never null.
        fitnessDataAllowed = SqliteTableUtil.getInt(cursor, "fitness_data") == 1;
        fitnessDataAllowedSince = SqliteTableUtil.getString(cursor, "fitness_data_since");
        newsletterAllowed = SqliteTableUtil.getInt(cursor, "newsletter_allowed") == 1;
        geoDataAllowed = SqliteTableUtil.getInt(cursor, "geo_data") == 1;
        geoDataAllowedSince = SqliteTableUtil.getString(cursor, "geo_data_since");
        analyticsAllowed = SqliteTableUtil.getInt(cursor, "analytics") == 1;
        analyticsAllowedSince = SqliteTableUtil.getString(cursor, "analytics_since");
        acknowledgedIotpVersion = SqliteTableUtil.getInt(cursor, "acknowledged_iotp_version");
    }

    // Values are copied as given by the REST DTO, including nulls, so a REST user can hold null
    // consent flags that a database user cannot.
    private User(UserProfile userProfile) {
        userId = userProfile.getUserId();
        email = userProfile.getEmail();
        firstName = userProfile.getFirstName();
        lastName = userProfile.getLastName();
        // Each raw address is passed to Address.fromData together with its type, so the home and
        // work addresses carry their role.
        homeAddress = Address.fromData(userProfile.getHomeAddress(), Address.Type.HOME);
        workAddress = Address.fromData(userProfile.getWorkAddress(), Address.Type.WORK);
        dateOfBirth = userProfile.getDateOfBirth();
        gender = userProfile.getGender();
        height = userProfile.getHeight();
        twitter = userProfile.getTwitter();
        facebook = userProfile.getFacebook();
        picture = userProfile.getPicture();
        weight = userProfile.getWeight();
        activityLevel = userProfile.getActivityLevel();
        language = userProfile.getLanguage();
        languageConfirmed = userProfile.getLanguageConfirmed();
        units = userProfile.getUnits();
        timeFormat = userProfile.getTimeFormat();
        dateFormat = userProfile.getDateFormat();
        overallFitness = userProfile.getOverallFitness();
        detailedFitness = userProfile.getDetailedFitness();
        pedelec = userProfile.getSPedelec();
        fitnessDataAllowed = userProfile.getFitnessDataAllowed();
        fitnessDataAllowedSince = userProfile.getFitnessDataAllowedSince();
        newsletterAllowed = userProfile.getNewsletterAllowed();
        geoDataAllowed = userProfile.getGeoDataAllowed();
        geoDataAllowedSince = userProfile.getGeoDataAllowedSince();
        analyticsAllowed = userProfile.getAnalyticsAllowed();
        analyticsAllowedSince = userProfile.getAnalyticsAllowedSince();
        acknowledgedIotpVersion = userProfile.getAcknowledgedIotpVersion();
    }

    // Takes over the builder's references directly, so Address objects are shared between the
    // builder and the new User.
    private User(UserBuilder builder) {
        userId = builder.userId;
        email = builder.email;
        firstName = builder.firstName;
        lastName = builder.lastName;
        homeAddress = builder.homeAddress;
        workAddress = builder.workAddress;
        dateOfBirth = builder.dateOfBirth;
        gender = builder.gender;
        height = builder.height;
        twitter = builder.twitter;
        facebook = builder.facebook;
        picture = builder.picture;
        weight = builder.weight;
        activityLevel = builder.activityLevel;
        language = builder.language;
        languageConfirmed = builder.languageConfirmed;
        units = builder.units;
        timeFormat = builder.timeFormat;
        dateFormat = builder.dateFormat;
        overallFitness = builder.overallFitness;
        detailedFitness = builder.detailedFitness;
        pedelec = builder.pedelec;
        fitnessDataAllowed = builder.fitnessDataAllowed;
        fitnessDataAllowedSince = builder.fitnessDataAllowedSince;
        newsletterAllowed = builder.newsletterAllowed;
        geoDataAllowed = builder.geoDataAllowed;
        geoDataAllowedSince = builder.geoDataAllowedSince;
        analyticsAllowed = builder.analyticsAllowed;
        analyticsAllowedSince = builder.analyticsAllowedSince;
        acknowledgedIotpVersion = builder.acknowledgedIotpVersion;
    }

    public String getUserId() {
        return userId;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public Address getHomeAddress() {
        return homeAddress;
    }

    public Address getWorkAddress() {
        return workAddress;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getGender() {
        return gender;
    }

    public Double getHeight() {
        return height;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getFacebook() {
        return facebook;
    }

    public String getPicture() {
        return picture;
    }

    public Double getWeight() {
        return weight;
    }

    public Integer getActivityLevel() {
        return activityLevel;
    }

    public String getLanguage() {
        return language;
    }

    public Integer getLanguageConfirmed() {
        return languageConfirmed;
    }

    public String getUnits() {
        return units;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public Integer getOverallFitness() {
        return overallFitness;
    }

    public Integer getDetailedFitness() {
        return detailedFitness;
    }

    public Integer getPedelec() {
        return pedelec;
    }

    // Null is read as false; this lets toContentValues write 0/1 and lets callers branch without
    // null checks, while the raw field still keeps "unknown" for the null tests in the conversion
    // methods.
    public boolean isFitnessDataAllowed() {
        return fitnessDataAllowed == null ? false : fitnessDataAllowed;
    }

    public String getFitnessDataAllowedSince() {
        return fitnessDataAllowedSince;
    }

    public boolean isNewsletterAllowed() {
        return newsletterAllowed == null ? false : newsletterAllowed;
    }

    public boolean isGeoDataAllowed() {
        return geoDataAllowed == null ? false : geoDataAllowed;
    }

    public String getGeoDataAllowedSince() {
        return geoDataAllowedSince;
    }

    public boolean isAnalyticsAllowed() {
        return analyticsAllowed == null ? false : analyticsAllowed;
    }

    public String getAnalyticsAllowedSince() {
        return analyticsAllowedSince;
    }

    public Integer getAcknowledgedIotpVersion() {
        return acknowledgedIotpVersion;
    }

    // Compares every field, with language compared case-insensitively after lowercasing in the
    // default locale, e.g. "EN" and "en" are equal. The consent flags are compared as Booleans, so
    // null and false differ: a user built from REST with a null flag is not equal to the same user
    // after a database round-trip.
    @SuppressWarnings("NPathComplexity")
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        User user = (User) other;

        return (Objects.equals(firstName, user.firstName)) &&
                (Objects.equals(lastName, user.lastName)) &&
                (Objects.equals(email, user.email)) &&
                (Objects.equals(gender, user.gender)) &&
                (Objects.equals(units, user.units)) &&
                (Objects.equals(dateOfBirth, user.dateOfBirth)) &&
                (Objects.equals(height, user.height)) &&
                (Objects.equals(weight, user.weight)) &&
                (Objects.equals(activityLevel, user.activityLevel)) &&
                (Objects.equals(timeFormat, user.timeFormat)) &&
                (Objects.equals(dateFormat, user.dateFormat)) &&
                (Objects.equals(overallFitness, user.overallFitness)) &&
                (Objects.equals(detailedFitness, user.detailedFitness)) &&
                (Objects.equals(language == null ? null : language.toLowerCase(),
                        user.language == null ? null : user.language.toLowerCase())) &&
                (Objects.equals(languageConfirmed, user.languageConfirmed)) &&
                (Objects.equals(pedelec, user.pedelec)) &&
                (Objects.equals(userId, user.userId)) &&
                (Objects.equals(homeAddress, user.homeAddress)) &&
                (Objects.equals(workAddress, user.workAddress)) &&
                (Objects.equals(facebook, user.facebook)) &&
                (Objects.equals(twitter, user.twitter)) &&
                (Objects.equals(picture, user.picture)) &&
                (Objects.equals(fitnessDataAllowed, user.fitnessDataAllowed)) &&
                (Objects.equals(fitnessDataAllowedSince, user.fitnessDataAllowedSince)) &&
                (Objects.equals(newsletterAllowed, user.newsletterAllowed)) &&
                (Objects.equals(geoDataAllowed, user.geoDataAllowed)) &&
                (Objects.equals(geoDataAllowedSince, user.geoDataAllowedSince)) &&
                (Objects.equals(analyticsAllowed, user.analyticsAllowed)) &&
                (Objects.equals(analyticsAllowedSince, user.analyticsAllowedSince)) &&
                (Objects.equals(acknowledgedIotpVersion, user.acknowledgedIotpVersion));
    }

    // Combines every field in the listed order through Objects.hash; nulls are allowed and hash to
    // 0.
    @Override
    public int hashCode() {
        return Objects.hash(
                userId,
                workAddress,
                homeAddress,
                facebook,
                twitter,
                picture,
                firstName,
                lastName,
                email,
                gender,
                units,
                dateOfBirth,
                height,
                weight,
                activityLevel,
                timeFormat,
                dateFormat,
                overallFitness,
                detailedFitness,
                language,
                languageConfirmed,
                pedelec,
                fitnessDataAllowed,
                fitnessDataAllowedSince,
                newsletterAllowed,
                geoDataAllowed,
                geoDataAllowedSince,
                analyticsAllowed,
                analyticsAllowedSince,
                acknowledgedIotpVersion
        );
    }

    // Lists every field, with Address values printed through their own toString.
    @Override
    public String toString() {
        return "User{" +
                "userId='" + userId + '\'' +
                ", homeAddress=" + homeAddress +
                ", workAddress=" + workAddress +
                ", facebook='" + facebook + '\'' +
                ", twitter='" + twitter + '\'' +
                ", picture='" + picture + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", email='" + email + '\'' +
                ", gender='" + gender + '\'' +
                ", units='" + units + '\'' +
                ", timeFormat='" + timeFormat + '\'' +
                ", dateFormat='" + dateFormat + '\'' +
                ", overallFitness=" + overallFitness +
                ", detailedFitness=" + detailedFitness +
                ", pedelec=" + pedelec +
                ", language='" + language + '\'' +
                ", languageConfirmed='" + languageConfirmed + '\'' +
                ", dateOfBirth='" + dateOfBirth + '\'' +
                ", height=" + height +
                ", weight=" + weight +
                ", activityLevel=" + activityLevel +
                ", fitnessDataAllowed=" + fitnessDataAllowed +
                ", fitnessDataAllowedSince='" + fitnessDataAllowedSince + '\'' +
                ", newsletterAllowed=" + newsletterAllowed +
                ", geoDataAllowed=" + geoDataAllowed +
                ", geoDataAllowedSince='" + geoDataAllowedSince + '\'' +
                ", analyticsAllowed=" + analyticsAllowed +
                ", analyticsAllowedSince='" + analyticsAllowedSince + '\'' +
                ", acknowledgedIotpVersion=" + acknowledgedIotpVersion +
                '}';
    }

    // Returns null both for an empty string and for unparseable text, logging only the unparseable
    // case. A new SimpleDateFormat is built on each call, so no formatter instance is shared
    // between calls or threads. The format is lenient by default and parses from the start of the
    // string, so "1990-05-17T10:00:00Z" gives 17 May 1990, and an out-of-range month such as
    // "2020-13-01" rolls over into the next year instead of failing.
    public Date parseDateOfBirth() {
        String dateOfBirth = getDateOfBirth();
        if (TextUtils.isEmpty(dateOfBirth)) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            return format.parse(dateOfBirth);
        } catch (ParseException e) {
            AppLog.error(TAG, "Failed to parse backend date: " + dateOfBirth);
        }
        return null;
    }

    // Maps the gender strings used by the API to constants.
    public enum Gender {
        MALE("male"),
        FEMALE("female"),
        UNSPECIFIED("unspecified");

        String apiValue;

        Gender(String apiValue) {
            this.apiValue = apiValue;
        }

        /**
         * Matching is exact and case-sensitive; null and any unknown string fall back to
         * UNSPECIFIED instead of throwing.
         */
        public static Gender fromApiValue(String apiValue) {
            if (apiValue == null) {
                return Gender.UNSPECIFIED;
            }

            switch (apiValue) {
                case "male":
                    return Gender.MALE;
                case "female":
                    return Gender.FEMALE;
                default:
                    return Gender.UNSPECIFIED;
            }
        }
    }

    // Mutable builder used to derive a changed copy of a User. Only some fields have setters; the
    // others can only be carried over through the copying constructor, and unset fields stay null.
    public static class UserBuilder {
        private String userId;
        private String email;
        private String firstName;
        private String lastName;
        private Address homeAddress;
        private Address workAddress;
        private String dateOfBirth;
        private String gender;
        private Double height;
        private String twitter;
        private String facebook;
        private String picture;
        private Double weight;
        private Integer activityLevel;
        private String language;
        private Integer languageConfirmed;
        private String units;
        private String timeFormat;
        private String dateFormat;
        private Integer overallFitness;
        private Integer detailedFitness;
        private Integer pedelec;
        private Boolean fitnessDataAllowed;
        private String fitnessDataAllowedSince;
        private Boolean newsletterAllowed;
        private Boolean geoDataAllowed;
        private String geoDataAllowedSince;
        private Boolean analyticsAllowed;
        private String analyticsAllowedSince;
        private Integer acknowledgedIotpVersion;

        /**
         * Starts with every field null; build() on a fresh builder gives a User whose fields are
         * all null.
         */
        public UserBuilder() {
        }

        /**
         * The consent fields are read directly instead of through the is-getters, which would turn
         * null into false; this keeps an unknown flag unknown in the copy.
         */
        public UserBuilder(User user) {
            userId = user.getUserId();
            email = user.getEmail();
            firstName = user.getFirstName();
            lastName = user.getLastName();
            homeAddress = user.getHomeAddress();
            workAddress = user.getWorkAddress();
            dateOfBirth = user.getDateOfBirth();
            gender = user.getGender();
            height = user.getHeight();
            twitter = user.getTwitter();
            facebook = user.getFacebook();
            picture = user.getPicture();
            weight = user.getWeight();
            activityLevel = user.getActivityLevel();
            language = user.getLanguage();
            languageConfirmed = user.getLanguageConfirmed();
            units = user.getUnits();
            timeFormat = user.getTimeFormat();
            dateFormat = user.getDateFormat();
            overallFitness = user.getOverallFitness();
            detailedFitness = user.getDetailedFitness();
            pedelec = user.getPedelec();
            fitnessDataAllowed = user.fitnessDataAllowed;
            fitnessDataAllowedSince = user.fitnessDataAllowedSince;
            newsletterAllowed = user.newsletterAllowed;
            geoDataAllowed = user.geoDataAllowed;
            geoDataAllowedSince = user.geoDataAllowedSince;
            analyticsAllowed = user.analyticsAllowed;
            analyticsAllowedSince = user.analyticsAllowedSince;
            acknowledgedIotpVersion = user.acknowledgedIotpVersion;
        }

        public UserBuilder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public UserBuilder setEmail(String email) {
            this.email = email;
            return this;
        }

        public UserBuilder setFirstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public UserBuilder setLastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        public UserBuilder setDateOfBirth(String dateOfBirth) {
            this.dateOfBirth = dateOfBirth;
            return this;
        }

        public UserBuilder setGender(String gender) {
            this.gender = gender;
            return this;
        }

        public UserBuilder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public UserBuilder setHeight(Double height) {
            this.height = height;
            return this;
        }

        public UserBuilder setWeight(Double weight) {
            this.weight = weight;
            return this;
        }

        public UserBuilder setActivityLevel(Integer activityLevel) {
            this.activityLevel = activityLevel;
            return this;
        }

        public UserBuilder setLanguageConfirmed(Integer languageConfirmed) {
            this.languageConfirmed = languageConfirmed;
            return this;
        }

        public UserBuilder setFitnessDataAllowed(Boolean fitnessDataAllowed) {
            this.fitnessDataAllowed = fitnessDataAllowed;
            return this;
        }

        public UserBuilder setGeoDataAllowed(Boolean geoDataAllowed) {
            this.geoDataAllowed = geoDataAllowed;
            return this;
        }

        public UserBuilder setAnalyticsAllowed(Boolean analyticsAllowed) {
            this.analyticsAllowed = analyticsAllowed;
            return this;
        }

        public UserBuilder setAcknowledgedIotpVersion(Integer acknowledgedIotpVersion) {
            this.acknowledgedIotpVersion = acknowledgedIotpVersion;
            return this;
        }

        /**
         * Each call creates a new User from the current builder state, so the builder can be
         * changed further and built again without affecting users built earlier.
         */
        public User build() {
            return new User(this);
        }
    }
}
