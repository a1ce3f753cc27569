/*
 * Carries a sync point for one device: a synced_until value and a serial, both fixed at
 * construction and written out by Gson under their snake_case keys.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BuiSyncInfo {
	@SerializedName(value = "synced_until")
	@Expose
	private final String syncedUntil;
	@SerializedName(value = "bui_serial")
	@Expose
	private final String buiSerial;

	public BuiSyncInfo(String syncedUntil, String buiSerial) {
		this.syncedUntil = syncedUntil;
		this.buiSerial = buiSerial;
	}
}
