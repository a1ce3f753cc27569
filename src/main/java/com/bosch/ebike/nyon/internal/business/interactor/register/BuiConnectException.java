package com.bosch.ebike.nyon.internal.business.interactor.register;

/**
 * Failure of a display connection; the type tells why.
 */
public class BuiConnectException extends Exception {

    /** The connection could not be made. */
    public static final int TYPE_FAILURE = 1;
    /** The display did not answer or register in time. */
    public static final int TYPE_TIMEOUT = 2;
    /** The display rejected the connection. */
    public static final int TYPE_REJECTED = 3;

    /**
     * Meant to hold one of the TYPE_ constants; the constructor does not check it.
     */
    private final int type;

    public BuiConnectException(int type, String message) {
        super(message);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
