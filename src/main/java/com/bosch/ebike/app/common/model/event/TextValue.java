package com.bosch.ebike.app.common.model.event;

/**
 * Model class holding a text value.
 */
public class TextValue {

    private final String text;

    public TextValue(String text) {
        // Stored as given with no getter, so only toString or reflection could read it.
        this.text = text;
    }

}
