/*
 * Reads a device's serial, its application, map, gss and kss versions, its part number and its
 * names from snake_case JSON keys. The getters hand these values out unchanged, and any absent key
 * leaves its field null.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BuiDeviceInfo {
    @SerializedName(value = "serial_number")
    @Expose
    private String serialNumber;
    @SerializedName(value = "application_version")
    @Expose
    private String applicationVersion;
    @SerializedName(value = "map_version")
    @Expose
    private String mapVersion;
    @SerializedName(value = "gss_version")
    @Expose
    private String gssVersion;
    @SerializedName(value = "kss_version")
    @Expose
    private String kssVersion;
    @SerializedName(value = "type_part_number")
    @Expose
    private String typePartNumber;
    /**
     * This field and buiName carry no Expose, so a Gson built with
     * excludeFieldsWithoutExposeAnnotation skips both and leaves them null. A default Gson reads
     * them like the rest. The key BT_MAC_address is matched case-sensitively.
     */
    @SerializedName(value = "BT_MAC_address")
    private String btMacAddress;
    @SerializedName(value = "bui_name")
    private String buiName;
    @SerializedName(value = "device_name")
    @Expose
    private String deviceName;

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public String getMapVersion() {
        return mapVersion;
    }

    public String getGssVersion() {
        return gssVersion;
    }

    public String getKssVersion() {
        return kssVersion;
    }

    public String getTypePartNumber() {
        return typePartNumber;
    }

    public String getBtMacAddress() {
        return btMacAddress;
    }

    public String getBuiName() {
        return buiName;
    }
}
