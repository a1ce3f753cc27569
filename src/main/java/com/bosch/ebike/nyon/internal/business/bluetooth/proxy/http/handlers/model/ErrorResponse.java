/*
 * Error body with an integer code and a text message, each given its JSON name by SerializedName.
 * Handlers pass instances to buildJsonResponse.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http.handlers.model;

import com.google.gson.annotations.SerializedName;

public class ErrorResponse {
    @com.google.gson.annotations.Expose
    @SerializedName("code")
    private int code;

    @com.google.gson.annotations.Expose
    @SerializedName("message")
    private String message;

    public ErrorResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof ErrorResponse) {
            ErrorResponse other = (ErrorResponse) obj;
            return other.code == code && other.message.equals(message);
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // The hash is 31 times the code plus the message's hash. For example, code -22 with a null
        // message gives -682.
        int _hash = code * 31;
        if (message != null)
            return _hash + message.hashCode();
        else
            return _hash;
    }
}
