/*
 * Gson-mapped root of the map index: version strings, a base URL, the full package list, and the
 * continents whose country codes refer to packages in that list by package code.
 */
package com.bosch.ebike.app.common.download.store;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MapIndex {

    @SerializedName("json_version")
    @Expose
    public String jsonVersion;
    @SerializedName("map_version")
    @Expose
    public String mapVersion;
    @SerializedName("base_url")
    @Expose
    public String baseUrl;
    @SerializedName("map_packages")
    @Expose
    public List<MapPackage> mapPackages;
    @SerializedName("continents")
    @Expose
    public List<Continent> continents;

    /**
     * Builds debug text only; the two lists print through their elements' own toString.
     */
    @Override
    public String toString() {
        return "OriginalData{" +
                "json_version=" + jsonVersion + '\'' +
                ", map_version='" + mapVersion + '\'' +
                ", base_url=" + baseUrl + '\'' +
                ", map_packages='" + mapPackages +
                ", continents=" + continents +
                '}';
    }
}
