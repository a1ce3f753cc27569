/*
 * Payload model for one BUI entry, serialized by Gson as an object with bui_name and bui_serial
 * keys. A default Gson leaves out either key while its value is null.
 */
package com.bosch.ebike.app.nyon.sync.payload.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * JSON-friendly model for BUI settings sync
 */

@SuppressWarnings("unused")
public class BuiSettings {

    @Expose
    @SerializedName("bui_name")
    private String buiName;
    @Expose
    @SerializedName("bui_serial")
    private String buiSerial;

    public void setBuiName(String buiName) {
        this.buiName = buiName;
    }

    public void setBuiSerial(String buiSerial) {
        this.buiSerial = buiSerial;
    }
}
