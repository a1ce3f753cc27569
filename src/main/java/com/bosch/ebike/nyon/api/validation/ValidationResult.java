/*
 * Mutable outcome of an identifier check: validity is fixed at construction, while the message
 * starts empty and setMessage can replace it.
 */
package com.bosch.ebike.nyon.api.validation;

public class ValidationResult {
    private boolean valid;
    private String message;

    public ValidationResult(boolean valid) {
        this.valid = valid;
        this.message = "";
    }

    public boolean isValid() {
        return valid;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
