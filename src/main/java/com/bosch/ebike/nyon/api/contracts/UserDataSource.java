/*
 * Getter-only contract for user, setting, device, profile, activity, stats, config, history, alarm
 * and notification data, returned as Gson JSON values or plain maps, plus two long timestamps and
 * a FileLoadResult for the session. Implementations are handed in through FrameworkContracts.
 */
package com.bosch.ebike.nyon.api.contracts;

import com.bosch.ebike.nyon.internal.user.FileLoadResult;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

public interface UserDataSource {
    JsonObject getUserObject(String app);

    Map<String, Object> getUserMap();

    JsonObject getSettingObject(String type);

    Map<String, Object> getSettingMap();

    JsonObject getDeviceObject();

    JsonObject getDeviceField(String name);

    long getTimestamp();

    JsonArray getDeviceArray();

    long getLastUpdate();

    JsonArray getSettingsArray();

    JsonObject getProfileObject();

    JsonArray getActivityArray();

    JsonObject getStatsObject();

    JsonObject getConfigObject();

    JsonArray getHistoryArray();

    FileLoadResult getSession();

    JsonArray getAlarmArray();

    JsonArray getNotificationArray();
}
