/*
 * Turns a JSON object describing a drive unit into a BikeUnitDto for Gson. The Gson entry point
 * hands each element straight to parseDriveUnit. That method demands three fields and copies ten
 * optional ones only when their keys exist, so absent keys leave the DTO's own defaults. A nested
 * manufacturer object is parsed separately into a BikeDTO.
 */
package com.bosch.ebike.app.nyon.sync.utils;

import com.bosch.ebike.app.common.rest.dto.BikeDTO;
import com.bosch.ebike.app.common.rest.dto.BikeUnitDto;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class DriveUnitDeserializer implements JsonDeserializer {

    @Override
    public Object deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        // The raw JsonDeserializer interface returns Object, so the typed result of parseDriveUnit
        // is passed through unchanged.
        return parseDriveUnit(json, type, context);
    }

    public BikeUnitDto parseDriveUnit(JsonElement json, Type type, JsonDeserializationContext context) {
        // getAsJsonObject throws if the element is an array, primitive or JSON null, so such input
        // fails before any field is read.
        JsonObject obj = json.getAsJsonObject();

        BikeUnitDto driveUnit = new BikeUnitDto();

        //the required fields
        try {
            // JsonObject.get returns null for an absent key, and calling a getter on it throws
            // NullPointerException. The catch below turns that into a JsonParseException, so a
            // missing serial number, type or application parameter id fails the whole parse.
            driveUnit.setSerialNumber(obj.get("serial_number").getAsString());
            driveUnit.setType(Integer.valueOf(obj.get("type").getAsInt()));
            driveUnit.setApplicationParameterId(obj.get("application_parameter_id").getAsString());
        } catch (NullPointerException ex) {
                /*invalid JSON*/
            throw new JsonParseException("One or more fields are missing!", ex);
        }

        //the optional fields
        if (obj.has("production_date")) {
            driveUnit.setProductionDate(obj.get("production_date").getAsString());
        }

        // Each optional key is tested with has() first, so an absent key never reaches a getter,
        // while a present value of the wrong kind still throws from getAsString or getAsInt.
        if (obj.has("original_software_version")) {
            driveUnit.setOriginalSoftwareVersion(obj.get("original_software_version").getAsString());
        }

        if (obj.has("bike_manufacturer")) {
            // The manufacturer subtree is written back to a JSON string and read by a new Gson
            // with default settings, so adapters registered elsewhere are not applied to BikeDTO.
            driveUnit.setBikeManufacturer(
                    new Gson().fromJson(obj.get("bike_manufacturer").toString(), BikeDTO.class));
        }

        if (obj.has("max_speed_for_udam")) {
            driveUnit.setMaxSpeedForUdam(obj.get("max_speed_for_udam").getAsInt());
        }

        if (obj.has("max_assist_factor")) {
            driveUnit.setMaxAssistFactor(obj.get("max_assist_factor").getAsInt());
        }

        if (obj.has("default_wheel_size")) {
            driveUnit.setDefaultWheelSize(Integer.valueOf(obj.get("default_wheel_size").getAsInt()));
        }

        if (obj.has("max_motor_torque_factor")) {
            driveUnit.setMaxMotorTorqueFactor(obj.get("max_motor_torque_factor").getAsInt());
        }

        if (obj.has("type_part_number")) {
            driveUnit.setTypePartNumber(obj.get("type_part_number").getAsString());
        }

        if (obj.has("software_version")) {
            driveUnit.setSoftwareVersion(obj.get("software_version").getAsString());
        }

        if (obj.has("hardware_version")) {
            driveUnit.setHardwareVersion(obj.get("hardware_version").getAsString());
        }

        return driveUnit;
    }
}
