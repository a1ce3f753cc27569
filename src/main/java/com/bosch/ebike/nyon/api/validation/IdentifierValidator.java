/*
 * Single-method contract for checking identifier strings, implemented by FourDigitValidator.
 */
package com.bosch.ebike.nyon.api.validation;

/**
 * Validates an identifier.
 */
public interface IdentifierValidator {
    ValidationResult validate(String identifier);
}
