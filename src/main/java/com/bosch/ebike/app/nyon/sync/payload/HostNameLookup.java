package com.bosch.ebike.app.nyon.sync.payload;

import com.bosch.ebike.app.common.util.AppLog;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Responsible for looking up clear text host names of given addresses.
 *
 */
public class HostNameLookup {

	public final static String TAG = "j";

	/**
	 * Looks up (i.e. resolves) the host name for a given address. If the host is unknown, an empty JSON object is
	 * returned.
	 */
	public com.google.gson.JsonObject lookupHostName(String addressParameter) {
		com.google.gson.JsonObject nameJson = new com.google.gson.JsonObject();
		try {
			// A literal address is not resolved here; getHostName does the reverse lookup and may
			// return the address text itself.
			InetAddress address = InetAddress.getByName(addressParameter);
			// "name" is set only on success; on failure the result is an empty object.
			nameJson.addProperty("name", address.getHostName());
		} catch (UnknownHostException e) {
			AppLog.error(TAG, "UnknownHostException for given address parameter " + addressParameter + ": " +
				e.getMessage());
		}
		return nameJson;
	}
}
