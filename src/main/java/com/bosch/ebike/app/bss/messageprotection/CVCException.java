package com.bosch.ebike.app.bss.messageprotection;

/**
 * Sub class of runtime Exception.
 */
public class CVCException extends RuntimeException {
    /**
     * Thrown by CcmEngine.process when the received tag does not match the computed one.
     */
    public CVCException(String errorMsg) {
        super(errorMsg);
    }
}
