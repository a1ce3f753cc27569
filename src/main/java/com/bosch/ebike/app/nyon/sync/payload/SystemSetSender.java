package com.bosch.ebike.app.nyon.sync.payload;

import com.bosch.ebike.app.common.rest.dto.BikeUnitDto;
import com.bosch.ebike.app.common.rest.dto.SystemSetDTO;
import com.bosch.ebike.app.nyon.BluetoothNyonManager;
import com.bosch.ebike.app.nyon.sync.utils.DriveUnitDeserializer;

/**
 * Passes a received system set on to the service.
 *
 */
public class SystemSetSender {

	public static final String TAG = "q";

	private final BluetoothNyonManager service;

	public SystemSetSender(BluetoothNyonManager service) {
		this.service = service;
	}

	/**
	 * Parses the JSON into a {@link SystemSetDTO} and sends this as call to the service.
	 *
	 * @param systemSetJson the system set as JSON
	 */
	public void sendSystemSet(com.google.gson.JsonObject systemSetJson) {

		SystemSetDTO systemSet = parseSystemSet(systemSetJson);
		service.postSystemSet(systemSet);
	}

	/**
	 * Parses the JSON into a proper system set.
	 *
	 * @param systemSetJson the system set in JSON
	 * @return the parsed system set
	 */
	public static SystemSetDTO parseSystemSet(com.google.gson.JsonObject systemSetJson) {
		com.google.gson.GsonBuilder gsonBuilder = new com.google.gson.GsonBuilder();
		// BikeUnitDto values go through the custom deserializer.
		gsonBuilder.registerTypeAdapter(BikeUnitDto.class, new DriveUnitDeserializer());
		com.google.gson.Gson gson = gsonBuilder.create();

		// Only the "system_set" member is parsed; when it is absent the result depends on the
		// library's handling of null.
		return gson.fromJson(systemSetJson.getAsJsonObject("system_set"), SystemSetDTO.class);
	}
}
