package com.bosch.ebike.app.common.model;

import com.bosch.ebike.app.common.rest.dto.LevelSetting;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * POJO
 */
public final class AssistanceLevel implements Serializable {

    /**
     * The JSON keys are pinned here because lists of these are stored as JSON text in the
     * database. Renaming a key would leave both fields of earlier rows at 0.
     */
    @SerializedName("level")
    private final int level;
    @SerializedName("value")
    private final double value;

    /**
     * Static factory for creating an instance of this class from a {@link LevelSetting} DTO.
     *
     * @param levelSetting the LevelSetting DTO
     * @return an instance of this class
     */
    public static AssistanceLevel fromLevelSetting(LevelSetting levelSetting) {
        return new AssistanceLevel(levelSetting);
    }

    private AssistanceLevel(LevelSetting levelSetting) {
        level = levelSetting.getLevel();
        value = levelSetting.getValue();
    }

    public int getLevel() {
        return level;
    }

    public double getValue() {
        return value;
    }
}
