/*
 * A Message subclass that only forwards its string value to Message.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.message;

public class ResponseMessage extends Message {

    public ResponseMessage(String value) {
        super(value);
    }
}
