/*
 * A Message subclass that only passes its string value to Message.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.message;

public class RequestMessage extends Message {

    public RequestMessage(String value) {
        super(value);
    }
}
