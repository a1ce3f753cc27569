/*
 * Holds one ErrorType reason, fixed at construction; the enum lists network, invalid coordinates,
 * no address and unknown.
 */
package com.bosch.ebike.app.common.locations.geocoding;

public class LocationError {

	public enum ErrorType {
		NETWORK_ERROR,
		INVALID_COORDINATES,
		NO_ADDRESS,
		UNKNOWN,;
	}

	private final ErrorType reason;

	public LocationError(ErrorType reason) {
		this.reason = reason;
	}

}
