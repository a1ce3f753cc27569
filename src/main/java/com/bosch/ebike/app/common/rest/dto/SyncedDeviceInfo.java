/*
 * Records how far one device, identified by serial and part number, has been synced. All three
 * values are fixed by the constructor and written out by Gson under synced_until, serial_number
 * and part_number.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SyncedDeviceInfo {
	@SerializedName(value = "synced_until")
	@Expose
	private final String syncedUntil;
	@SerializedName(value = "serial_number")
	@Expose
	private final String serialNumber;
	@SerializedName(value = "part_number")
	@Expose
	private final String partNumber;

	public SyncedDeviceInfo(String syncedUntil, String serialNumber, String partNumber) {
		this.syncedUntil = syncedUntil;
		this.serialNumber = serialNumber;
		this.partNumber = partNumber;
	}
}
