package com.bosch.ebike.app.bss.messageprotection;

/**
 * Sub class of runtime Exception.
 */
public class CipherException extends RuntimeException {
    /**
     * Thrown by CcmEngine.init when the nonce or MAC size is not the supported setting.
     */
    public CipherException(String errorMsg) {
        super(errorMsg);
    }
}
