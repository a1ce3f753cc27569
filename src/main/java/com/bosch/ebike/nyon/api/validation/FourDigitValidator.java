/*
 * Accepts an identifier only if it is exactly four ASCII digits, otherwise returning a failed
 * ValidationResult with a message.
 */
package com.bosch.ebike.nyon.api.validation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FourDigitValidator implements IdentifierValidator {
    @Override
    public ValidationResult validate(String identifier) {
        // Null is handled first because Pattern.matcher throws on a null input.
        if (identifier == null) {
            ValidationResult result = new ValidationResult(false);
            result.setMessage("Identifier is null");
            return result;
        }
        // matches() needs the whole string to match, so "0042" passes while "12345" and "12a4"
        // fail; the pattern is compiled on every call.
        Matcher matcher = Pattern.compile("[0-9]{4}").matcher(identifier);
        if (!matcher.matches()) {
            String message = String.format("Expected four digits, was given: %s", identifier);
            ValidationResult result = new ValidationResult(false);
            result.setMessage(message);
            return result;
        }
        return new ValidationResult(true);
    }
}
