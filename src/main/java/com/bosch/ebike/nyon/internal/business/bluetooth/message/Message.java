/*
 * Holds one string value, set at construction and read back through getValue.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.message;

public abstract class Message {

    private String value;

    public Message(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
