package com.bosch.ebike.nyon.api.contracts;

import com.bosch.ebike.nyon.internal.user.FileLoadResult;
import com.google.gson.i;
import com.google.gson.n;

import java.util.Map;

/**
 * Read access to user, settings and device data as Gson trees or plain maps.
 */
public interface UserDataSource {
    n getUserObject(String app);

    Map<String, Object> getUserMap();

    n getSettingObject(String type);

    Map<String, Object> getSettingMap();

    n getDeviceObject();

    n getDeviceField(String name);

    long getTimestamp();

    i getDeviceArray();

    long getLastUpdate();

    i getSettingsArray();

    n getProfileObject();

    i getActivityArray();

    n getStatsObject();

    n getConfigObject();

    i getHistoryArray();

    FileLoadResult getSession();

    i getAlarmArray();

    i getNotificationArray();
}
