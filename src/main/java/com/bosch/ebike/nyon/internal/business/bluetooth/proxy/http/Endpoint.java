/*
 * Table of the proxied REST endpoints, each a triple of HTTP method, path below /ebikeconnect/api,
 * and API version. The same method and path appear once per version, so find needs the request's
 * version to choose between them. When the full path has no match, find retries with ever shorter
 * prefixes, so trailing IDs or sub-paths resolve to their parent. UNDEFINED and UNSUPPORTED are
 * only returned as results; find never matches them against a path.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http;

import okhttp3.HttpUrl;

public enum Endpoint {
    /**
     * Returned by find when no prefix of the path matches. It carries VERSION_2 from the
     * two-argument constructor. Its empty path can never equal a compared path, because find only
     * compares paths longer than one character.
     */
    UNDEFINED(HttpMethod.UNSUPPORTED, ""),
    /**
     * Returned by find at once for a TOO_LARGE version, before the path is examined.
     */
    UNSUPPORTED(HttpMethod.UNSUPPORTED, "", ApiVersion.TOO_LARGE),
    /**
     * Constants built with two arguments get VERSION_2. This first group therefore answers
     * requests whose Accept header is VERSION_2 or unrecognised, since RequestRouter maps
     * UNDEFINED to VERSION_2.
     */
    GET_USER(HttpMethod.GET, "/user"),
    GET_DASHBOARD(HttpMethod.GET, "/user/dashboard"),
    GET_SETTINGS(HttpMethod.GET, "/settings"),
    POST_SETTINGS(HttpMethod.POST, "/settings"),
    PUT_SETTINGS(HttpMethod.PUT, "/settings"),
    POST_ACTIVITIES(HttpMethod.POST, "/activities"),
    PUT_ACTIVITIES(HttpMethod.PUT, "/activities"),
    POST_SYSTEM_DATA(HttpMethod.POST, "/system"),
    GET_SYNC_STATUS(HttpMethod.GET, "/sync"),
    POST_BUI_STATUS(HttpMethod.POST, "/status/bui"),
    GET_LICENSE(HttpMethod.GET, "/purchase/licenses"),
    GET_SEED_FILE(HttpMethod.GET, "/download/seed-file"),
    GET_NAVIGATION_ITEMS(HttpMethod.GET, "/navigation/my_items"),
    POST_NAVIGATION_ITEMS(HttpMethod.POST, "/navigation/my_items"),
    PUT_NAVIGATION_ITEMS(HttpMethod.PUT, "/navigation/my_items"),
    GET_NAVIGATION_DETAILS(HttpMethod.GET, "/navigation/my_items/route_details"),
    GET_MAP_PACKAGES(HttpMethod.GET, "/maps/map_packages"),
    POST_SYNC_DONE(HttpMethod.POST, "/syncdone"),
    POST_REGISTRATION_SYNC_DONE(HttpMethod.POST, "/registrationsyncdone"),
    GET_NETWORK_RESOLVED_ADDRESSES(HttpMethod.GET, "/network/resolve-addresses"),
    GET_NETWORK_RESOLVED_NAMES(HttpMethod.GET, "/network/resolve-names"),
    GET_TIME(HttpMethod.GET, "/time"),
    GET_APP_VERSION(HttpMethod.GET, "/app-version"),
    GET_MANUAL_SYNC(HttpMethod.GET, "/manual-sync"),

    //Start v3
    GET_USER_V3(HttpMethod.GET, "/user", ApiVersion.VERSION_3),
    /**
     * From here the same paths repeat, pinned to VERSION_3. A VERSION_3 request never reaches the
     * VERSION_2 constants, because find requires an equal version.
     */
    GET_DASHBOARD_V3(HttpMethod.GET, "/user/dashboard", ApiVersion.VERSION_3),
    GET_SETTINGS_V3(HttpMethod.GET, "/settings", ApiVersion.VERSION_3),
    POST_SETTINGS_V3(HttpMethod.POST, "/settings", ApiVersion.VERSION_3),
    PUT_SETTINGS_V3(HttpMethod.PUT, "/settings", ApiVersion.VERSION_3),
    //activities
    POST_ACTIVITIES_V3(HttpMethod.POST, "/activities", ApiVersion.VERSION_3),
    PUT_ACTIVITIES_V3(HttpMethod.PUT, "/activities", ApiVersion.VERSION_3),
    //System data
    POST_SYSTEM_DATA_V3(HttpMethod.POST, "/system", ApiVersion.VERSION_3),
    /**
     * Snapshot paths exist only from VERSION_3 on. A VERSION_2 POST to /system/snapshots matches
     * nothing, is cut to /system and resolves to POST_SYSTEM_DATA. A VERSION_2 PUT is cut to
     * /system, then to an empty path, and ends as UNDEFINED.
     */
    POST_SYSTEM_SNAPSHOTS_V3(HttpMethod.POST, "/system/snapshots", ApiVersion.VERSION_3),
    PUT_SYSTEM_SNAPSHOTS_V3(HttpMethod.PUT, "/system/snapshots", ApiVersion.VERSION_3),
    GET_SYNC_STATUS_V3(HttpMethod.GET, "/sync", ApiVersion.VERSION_3),
    POST_BUI_STATUS_V3(HttpMethod.POST, "/status/bui", ApiVersion.VERSION_3),
    GET_LICENSE_V3(HttpMethod.GET, "/purchase/licenses", ApiVersion.VERSION_3),
    GET_SEED_FILE_V3(HttpMethod.GET, "/download/seed-file", ApiVersion.VERSION_3),
    //Navigation
    GET_NAVIGATION_ITEMS_V3(HttpMethod.GET, "/navigation/my_items", ApiVersion.VERSION_3),
    POST_NAVIGATION_ITEMS_V3(HttpMethod.POST, "/navigation/my_items", ApiVersion.VERSION_3),
    PUT_NAVIGATION_ITEMS_V3(HttpMethod.PUT, "/navigation/my_items", ApiVersion.VERSION_3),
    /**
     * Sub-resources of my_items. With VERSION_3, a GET to /navigation/my_items/routes/42 has no
     * exact match, so it is cut back and resolves here.
     */
    GET_ROUTES_V3(HttpMethod.GET, "/navigation/my_items/routes", ApiVersion.VERSION_3),
    GET_DESTINATIONS_V3(HttpMethod.GET, "/navigation/my_items/destinations", ApiVersion.VERSION_3),
    GET_NAVIGATION_DETAILS_V3(HttpMethod.GET, "/navigation/my_items/route_details", ApiVersion.VERSION_3),
    //Maps
    GET_MAP_PACKAGES_V3(HttpMethod.GET, "/maps/map_packages", ApiVersion.VERSION_3),
    //Sync
    POST_SYNC_DONE_V3(HttpMethod.POST, "/syncdone", ApiVersion.VERSION_3),
    POST_REGISTRATION_SYNC_DONE_V3(HttpMethod.POST, "/registrationsyncdone", ApiVersion.VERSION_3),
    //Network
    GET_NETWORK_RESOLVED_ADDRESSES_V3(HttpMethod.GET, "/network/resolve-addresses", ApiVersion.VERSION_3),
    GET_NETWORK_RESOLVED_NAMES_V3(HttpMethod.GET, "/network/resolve-names", ApiVersion.VERSION_3),
    GET_TIME_V3(HttpMethod.GET, "/time", ApiVersion.VERSION_3),
    GET_APP_VERSION_V3(HttpMethod.GET, "/app-version", ApiVersion.VERSION_3),
    GET_MANUAL_SYNC_V3(HttpMethod.GET, "/manual-sync", ApiVersion.VERSION_3),

    /**
     * The consumption-table and navigation-action endpoints have no VERSION_2 counterpart.
     */
    GET_CONSUMPTION_TABLE_V3(HttpMethod.GET, "/drive_unit_consumption/list", ApiVersion.VERSION_3),
    PUT_CONSUMPTION_TABLE_V3(HttpMethod.PUT, "/drive_unit_consumption/list", ApiVersion.VERSION_3),

    POST_NAVIGATION_ACTIONS_V3(HttpMethod.POST, "/navigation/actions", ApiVersion.VERSION_3),

    //Start v4
    GET_USER_V4(HttpMethod.GET, "/user", ApiVersion.latest()),
    /**
     * This group is bound to ApiVersion.latest(), the last declared ApiVersion constant. Adding a
     * newer ApiVersion after VERSION_4 would move all of these to it, while the VERSION_3 group
     * stays where it is.
     */
    GET_DASHBOARD_V4(HttpMethod.GET, "/user/dashboard", ApiVersion.latest()),
    GET_SETTINGS_V4(HttpMethod.GET, "/settings", ApiVersion.latest()),
    POST_SETTINGS_V4(HttpMethod.POST, "/settings", ApiVersion.latest()),
    PUT_SETTINGS_V4(HttpMethod.PUT, "/settings", ApiVersion.latest()),
    //activities
    POST_ACTIVITIES_V4(HttpMethod.POST, "/activities", ApiVersion.latest()),
    PUT_ACTIVITIES_V4(HttpMethod.PUT, "/activities", ApiVersion.latest()),
    //System data
    POST_SYSTEM_DATA_V4(HttpMethod.POST, "/system", ApiVersion.latest()),
    POST_SYSTEM_SNAPSHOTS_V4(HttpMethod.POST, "/system/snapshots", ApiVersion.latest()),
    PUT_SYSTEM_SNAPSHOTS_V4(HttpMethod.PUT, "/system/snapshots", ApiVersion.latest()),
    GET_SYNC_STATUS_V4(HttpMethod.GET, "/sync", ApiVersion.latest()),
    POST_BUI_STATUS_V4(HttpMethod.POST, "/status/bui", ApiVersion.latest()),
    GET_LICENSE_V4(HttpMethod.GET, "/purchase/licenses", ApiVersion.latest()),
    GET_SEED_FILE_V4(HttpMethod.GET, "/download/seed-file", ApiVersion.latest()),
    //Navigation
    GET_NAVIGATION_ITEMS_V4(HttpMethod.GET, "/navigation/my_items", ApiVersion.latest()),
    POST_NAVIGATION_ITEMS_V4(HttpMethod.POST, "/navigation/my_items", ApiVersion.latest()),
    PUT_NAVIGATION_ITEMS_V4(HttpMethod.PUT, "/navigation/my_items", ApiVersion.latest()),
    GET_ROUTES_V4(HttpMethod.GET, "/navigation/my_items/routes", ApiVersion.latest()),
    GET_DESTINATIONS_V4(HttpMethod.GET, "/navigation/my_items/destinations", ApiVersion.latest()),
    GET_NAVIGATION_DETAILS_V4(HttpMethod.GET, "/navigation/my_items/route_details", ApiVersion.latest()),
    //Maps
    GET_MAP_PACKAGES_V4(HttpMethod.GET, "/maps/map_packages", ApiVersion.latest()),
    //Sync
    POST_SYNC_DONE_V4(HttpMethod.POST, "/syncdone", ApiVersion.latest()),
    POST_REGISTRATION_SYNC_DONE_V4(HttpMethod.POST, "/registrationsyncdone", ApiVersion.latest()),
    //Network
    GET_NETWORK_RESOLVED_ADDRESSES_V4(HttpMethod.GET, "/network/resolve-addresses", ApiVersion.latest()),
    GET_NETWORK_RESOLVED_NAMES_V4(HttpMethod.GET, "/network/resolve-names", ApiVersion.latest()),
    GET_TIME_V4(HttpMethod.GET, "/time", ApiVersion.latest()),
    GET_APP_VERSION_V4(HttpMethod.GET, "/app-version", ApiVersion.latest()),
    GET_MANUAL_SYNC_V4(HttpMethod.GET, "/manual-sync", ApiVersion.latest()),

    GET_CONSUMPTION_TABLE_V4(HttpMethod.GET, "/drive_unit_consumption/list", ApiVersion.latest()),
    PUT_CONSUMPTION_TABLE_V4(HttpMethod.PUT, "/drive_unit_consumption/list", ApiVersion.latest()),

    POST_NAVIGATION_ACTIONS_V4(HttpMethod.POST, "/navigation/actions", ApiVersion.latest()),
    /**
     * Exists only in the latest version. A VERSION_3 POST to /user/events is cut to /user, which
     * has only GET entries, and so ends as UNDEFINED.
     */
    POST_USER_EVENTS_V4(HttpMethod.POST, "/user/events", ApiVersion.latest());

    /**
     * Each constant sets these once through a constructor; find reads all three through the
     * getters.
     */
    private final HttpMethod method;
    private final String path;
    private final ApiVersion version;

    Endpoint(HttpMethod method, String path) {
        this(method, path, ApiVersion.VERSION_2);
    }

    Endpoint(HttpMethod method, String path, ApiVersion version) {
        this.method = method;
        this.path = path;
        this.version = version;
    }

    /**
     * Resolves a request to a constant by path prefix. For each prefix, starting from the full
     * path, every constant is scanned in declaration order. The first one whose path, method and
     * version all match is returned.
     */
    public static Endpoint find(HttpMethod method, HttpUrl url, ApiVersion version) {
        if (ApiVersion.TOO_LARGE.equals(version)) return UNSUPPORTED;
        // Removes the API base so the path can be compared with the table; for example,
        // /ebikeconnect/api/settings becomes /settings.
        String path = url.encodedPath().replace("/ebikeconnect/api", "");
        Endpoint[] endpoints = values();
        while (path.length() > 1) {
            for (Endpoint endpoint : endpoints) {
                // Path comparison ignores case, so /Settings matches /settings; the method and
                // version must be equal.
                if (endpoint.getPath().equalsIgnoreCase(path) && endpoint.getMethod().equals(method)) {
                    if (endpoint.getVersion().equals(version)) {
                        return endpoint;
                    }
                }
            }
            // Drops the last segment, so /navigation/my_items/routes/42 becomes
            // /navigation/my_items/routes. A one-segment path such as /time becomes empty, which
            // ends the loop.
            path = path.substring(0, path.lastIndexOf("/"));
        }
        return UNDEFINED;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public ApiVersion getVersion() {
        return version;
    }
}
