package com.bosch.ebike.app.common.model.event;

/**
 * Model class holding a boolean value.
 */
public class BooleanHolder {
    private final boolean value;

    public BooleanHolder(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }
}
