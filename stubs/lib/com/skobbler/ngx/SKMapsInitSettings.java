// Stand-in for the Skobbler map SDK's SKMapsInitSettings (not served by any registry): the paths and modes the SDK starts with.
package com.skobbler.ngx;

import com.skobbler.ngx.map.SKMapViewStyle;

public class SKMapsInitSettings {
    private int connectivityMode;
    private SKMapViewStyle currentMapViewStyle;
    private String mapResourcesPath;
    private String preinstalledMapsPath;
    private String mapsPath;
    private String appName;
    private String appVersion;
    private String mapDetailLevel = "full";

    public void setConnectivityMode(int connectivityMode) {
        this.connectivityMode = connectivityMode;
    }

    public int getConnectivityMode() {
        return connectivityMode;
    }

    public void setCurrentMapViewStyle(SKMapViewStyle style) {
        this.currentMapViewStyle = style;
    }

    public void setMapResourcesPath(String path) {
        this.mapResourcesPath = path;
    }

    public String getMapResourcesPath() {
        return mapResourcesPath;
    }

    public void setPreinstalledMapsPath(String path) {
        this.preinstalledMapsPath = path;
    }

    public String getMapsPath() {
        return mapsPath;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getMapDetailLevel() {
        return mapDetailLevel;
    }

    /** Filled in by SKMaps at start-up from the app and the resources path. */
    void fillDefaults(String appName, String appVersion) {
        if (this.appName == null) {
            this.appName = appName;
        }
        if (this.appVersion == null) {
            this.appVersion = appVersion;
        }
        if (mapsPath == null && mapResourcesPath != null) {
            mapsPath = mapResourcesPath + "Maps/";
        }
    }
}
