package com.bosch.ebike.app.nyon.sync.payload;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.nyon.sync.utils.MapTileUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Responsible for looking up technical addresses of given clear text host names.
 *
 */
public class HostAddressLookup {

	public final static String TAG = "i";

	/**
	 * Looks up (i.e. resolves) the technical addresses for a given host name.
	 *
	 * @param hostAddressParameter the host address parameter to be resolved (if available)
	 * @return the array of technical addresses (in JSON), or an empty JSON object if the host is unresolvable
	 *         and no map tile host
	 */
	public com.google.gson.JsonObject lookupAddresses(String hostAddressParameter) {
		// Stays null when the host cannot be resolved; the null case is handled below.
		InetAddress[] addresses = null;
		try {
			addresses = InetAddress.getAllByName(hostAddressParameter);
		} catch (UnknownHostException e) {
			AppLog.error(TAG, "UnknownHostException for host: " + hostAddressParameter);
			//noinspection UnusedAssignment
			addresses = null;
		}

		com.google.gson.JsonObject addressesJson = new com.google.gson.JsonObject();
		com.google.gson.JsonArray addressesArray = new com.google.gson.JsonArray();

		// With no addresses, the result is either an empty object or one fixed IPv4 entry.
		if (addresses == null) {
			// An unresolvable map tile host gets a fixed IPv4 address, any other unresolvable host no addresses at all.
			if (!MapTileUtils.isSkobblerHost(hostAddressParameter)) {
				return addressesJson;
			}
			com.google.gson.JsonObject addressEntry = new com.google.gson.JsonObject();
			addressEntry.addProperty("type", "ipv4");
			addressEntry.addProperty("address", "54.230.44.126");
			addressesArray.add(addressEntry);
		} else {
			for (InetAddress next : addresses) {
				com.google.gson.JsonObject addressEntry = new com.google.gson.JsonObject();
				// Any address that is not IPv4 is labelled ipv6.
				addressEntry.addProperty("type", next instanceof Inet4Address ? "ipv4" : "ipv6");
				addressEntry.addProperty("address", next.getHostAddress());
				addressesArray.add(addressEntry);
			}
		}

		// The array sits under "addresses"; a resolved host always gets this key.
		addressesJson.add("addresses", addressesArray);
		return addressesJson;
	}

}
