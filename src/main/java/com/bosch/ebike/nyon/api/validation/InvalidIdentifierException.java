/*
 * Unchecked exception that carries only a message and adds no fields.
 */
package com.bosch.ebike.nyon.api.validation;

public class InvalidIdentifierException extends RuntimeException {
    public InvalidIdentifierException(String message) {
        super(message);
    }
}
