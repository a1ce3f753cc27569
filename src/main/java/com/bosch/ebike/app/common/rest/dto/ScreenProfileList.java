/*
 * Collects ScreenProfile objects under an items key; the list starts empty, so it serializes as []
 * before any addProfile call.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ScreenProfileList {

    @Expose
    @SerializedName("items")
    private final List<ScreenProfile> items = new ArrayList<>();

    public void addProfile(ScreenProfile screenProfile) {
        items.add(screenProfile);
    }
}
