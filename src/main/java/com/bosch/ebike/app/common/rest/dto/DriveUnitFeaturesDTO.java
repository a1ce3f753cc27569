/*
 * Wraps drive unit feature flags as one boxed Integer, written under the upper-case key EMTB.
 * SystemSetDriveUnitUpdateDTO nests it as features.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DriveUnitFeaturesDTO {

    @SerializedName(value = "EMTB")
    @Expose
    private Integer emtb;

    /**
     * The no-argument constructor leaves emtb null. Under Gson's defaults the EMTB key is then
     * omitted.
     */
    public  DriveUnitFeaturesDTO() {
    }

    public  DriveUnitFeaturesDTO(Integer emtb) {
        this.emtb = emtb;
    }

    @Override
    public String toString() {
        return "SystemSetDriveUnitUpdateDTOFeaturesMap{"
                + "eMTB=" + emtb
                + '}';
    }
}
