package com.bosch.ebike.app.common.locations.geocoding;

/**
 * a result that only carries the reason why no location is available.
 *
 */
public class ReasonResult extends LocationResult2 {

	/**
	 * There is no status and no connection result, and -1 marks the absence of a result code.
	 */
	public ReasonResult(Reason reason) {
		super(reason, null, null, -1);
	}
}
