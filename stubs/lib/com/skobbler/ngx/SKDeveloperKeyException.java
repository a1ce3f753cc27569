// Stand-in for the Skobbler map SDK's SKDeveloperKeyException (not served by any registry): a missing or bad API key.
package com.skobbler.ngx;

public class SKDeveloperKeyException extends RuntimeException {
    public SKDeveloperKeyException(String message) {
        super(message);
    }
}
