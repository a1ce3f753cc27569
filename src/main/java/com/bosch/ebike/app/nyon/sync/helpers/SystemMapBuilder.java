package com.bosch.ebike.app.nyon.sync.helpers;

import android.content.Context;
import android.os.Build;
import android.support.v4.util.Pair;

import com.bosch.ebike.app.common.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the answer to the display's GET /app-version: the app's version and the phone system.
 */
public class SystemMapBuilder {

    public Map<String, Object> build(Context context) {
        Map<String, Object> map = new HashMap<>();
        Pair<Integer, String> versionInfo = AppUtils.getAppVersionInfo(context);
        // The keys name the fields of the answer; the pair's Integer goes out as the version code,
        // its String as the version name.
        map.put("app_version", versionInfo.second);
        map.put("app_version_code", versionInfo.first);
        map.put("operating_system", "android");
        map.put("operating_system_version", Build.VERSION.RELEASE);
        return map;
    }
}
