package com.bosch.ebike.app.common.locations.geocoding;

import com.google.android.gms.common.api.Status;

/**
 * reports the reason why no location is available, with optional status details.
 *
 */
public class LocationResult2 {
	private final com.google.android.gms.common.ConnectionResult connectionResult;

	private final Status status;

	private int resultCode;

	/**
	 * the reason why no location is available.
	 */
	private final Reason reason;

	public enum Reason {
		NEED_PERMISSION,

		LOCATION_OFF,

		CONNECTION_FAILED,

		SERVICES_UNAVAILABLE,

		UNKNOWN

	}

	/**
	 * Only the reason is expected to be set in every case. Status and the connection result may be
	 * null, as ReasonResult passes them.
	 */
	public LocationResult2(final Reason reason, final Status status,
			final com.google.android.gms.common.ConnectionResult connectionResult, final int resultCode) {
		this.reason = reason;
		this.status = status;
		this.resultCode = resultCode;
		this.connectionResult = connectionResult;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{" + "reason=" + reason + "status=" + status + "resultCode=" + resultCode
				+ "}";
	}

}
