/*
 * Immutable pair of a text label and an integer index, both set once in the constructor and read
 * through plain getters.
 */
package com.bosch.ebike.app.common.billing.event;

/**
 * A specific index and a corresponding label.
 */
public class LabelIndex {

    private final String label;
    private final int index;

    public LabelIndex(final String label, final int index) {
        this.label = label;
        this.index = index;
    }

    public String getLabel() {
        return label;
    }

    public int getIndex() {
        return index;
    }
}
