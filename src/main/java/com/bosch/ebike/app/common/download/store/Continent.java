/*
 * Gson-mapped continent entry of the map index: its code, the package codes of its countries, and
 * its names per language; countries is null when absent from the JSON.
 */
package com.bosch.ebike.app.common.download.store;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Continent {

    @SerializedName("continent_code")
    @Expose
    public String continentCode;
    @SerializedName("countries")
    @Expose
    public List<String> countries;
    @SerializedName("languages")
    @Expose
    public Languages languages;
}
