/*
 * Immutable pair of a language code and the name in that language, kept as one entry of a
 * LocalizedText.
 */
package com.bosch.ebike.app.common.download.model;

import java.io.Serializable;

public final class LocalizedName implements Serializable {
    private final String code;
    private final String name;

    public LocalizedName(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
