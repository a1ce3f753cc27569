/*
 * Converts a protobuf SystemDescription into a SystemSetWithBui3xxUpdateDTO by routing each
 * component description, by category, to a mapper for HMI, drive unit or battery. Private helpers
 * hex-encode raw serial bytes and render versions as four dotted numbers. toHmi returns null when
 * identifiers are missing, and that null makes the whole system set null. The drive unit and
 * battery mappers only log missing data and still return a DTO. JvmName gives Java callers these
 * functions on a class named SystemSetMapper.
 */
@file:JvmName("SystemSetMapper")

package com.bosch.ebike.app.common.rest.mapper

import com.bosch.ebike.app.common.AppServices
import com.bosch.ebike.app.common.communication.coap.protobuf.BikeTypeProtos.BikeType.ENUM_BIKE_TYPE_PEDELEC
import com.bosch.ebike.app.common.communication.coap.protobuf.BikeTypeProtos.BikeType.ENUM_BIKE_TYPE_SPEED_BIKE
import com.bosch.ebike.app.common.communication.coap.protobuf.BikeTypeProtos.BikeType.ENUM_BIKE_TYPE_SPORT
import com.bosch.ebike.app.common.communication.coap.protobuf.ComponentCategoryProtos.ComponentCategory
import com.bosch.ebike.app.common.communication.coap.protobuf.ComponentDescriptionProtos.ComponentDescription
import com.bosch.ebike.app.common.communication.coap.protobuf.ComponentDescriptionProtos.ComponentDescription.MaximumAssistanceGainOneofCase.MAXIMUM_ASSISTANCE_GAIN
import com.bosch.ebike.app.common.communication.coap.protobuf.ComponentDescriptionProtos.ComponentDescription.MaximumSpeedForAssistanceOneofCase.MAXIMUM_SPEED_FOR_ASSISTANCE
import com.bosch.ebike.app.common.communication.coap.protobuf.SystemDescriptionProtos.SystemDescription
import com.bosch.ebike.app.common.communication.coap.protobuf.VersionProtos.Version
import com.bosch.ebike.app.common.rest.dto.BatteryPackDTO
import com.bosch.ebike.app.common.rest.dto.Bui3xxUpdate
import com.bosch.ebike.app.common.rest.dto.DriveUnitFeaturesDTO
import com.bosch.ebike.app.common.rest.dto.SystemSetDriveUnitUpdateDTO
import com.bosch.ebike.app.common.rest.dto.SystemSetWithBui3xxUpdateDTO
import com.bosch.ebike.app.common.util.AppLog
import com.google.protobuf.ByteString

/*
 * Mapper to convert a PB data structure to either a system set or an update.
 */

private const val MAPPER = "SystemSetMapper"

/**
 * Maps the proto object to a system information DTO.
 *
 * @return the system set, or null if a component could not be mapped.
 */
fun SystemDescription.toSystemSet(): SystemSetWithBui3xxUpdateDTO? {
    val systemSet = SystemSetWithBui3xxUpdateDTO()

    val batteries = mutableListOf<BatteryPackDTO>()

    // Components are handled in list order, so a second HMI or BDU entry is passed to the same
    // setter after the first.
    for (it in componentDescriptionList) {
        when (it.componentCategory) {
            // A null from toHmi returns null from toSystemSet and discards everything mapped so
            // far.
            ComponentCategory.HMI -> systemSet.setBui(it.toHmi() ?: return null)
            ComponentCategory.BDU -> systemSet.setDriveUnit(it.toDriveUnit() ?: return null)
            // All BMS components collect into one local list.
            ComponentCategory.BMS -> batteries.add(it.toBattery() ?: return null)
            else -> AppLog.warn(
                    MAPPER,
                    "Skip unexpected component category: '" + it.componentCategory.name + "'"
            )
        }
    }

    // Set once after the loop; with no BMS component the list is empty.
    systemSet.setBatteryPacks(batteries)

    return systemSet
}

/**
 * Each byte becomes two lowercase hex digits, so bytes 0x0A and 0xFF give "0aff"; an empty
 * ByteString gives "".
 */
private fun ByteString.bytesToHex(): String {
    return joinToString("") { "%02x".format(it) }
}

/**
 * Maps the proto object to the HMI information DTO.
 */
fun ComponentDescription.toHmi(): Bui3xxUpdate? {
    // Yields null when either the serial number or the part number is null or empty.
    return when {
        (getSerialNumber() == null || getSerialNumber().isEmpty())
                || (getPartNumber() == null || getPartNumber().isEmpty()) -> {
            AppLog.error(MAPPER, "Missing serial number or part number for drive unit")
            return null
        }
        else -> {
            // The device line name comes from the app-wide selected device's softwareVersion, not
            // from this component; a null there becomes "".
            val deviceLineName = AppServices.getInstance().systemManager.selectedDevice.softwareVersion ?: ""

            Bui3xxUpdate()
                    .setSerialNumber(getSerialNumber())
                    .setDeviceLineName(deviceLineName)
                    .setPartNumber(getPartNumber())
                    .setSoftwareVersion(getSoftwareVersion().toStringVersion())
        }
    }
}

/**
 * Maps the proto object to the DriveUnitUpdate DTO information.
 */
fun ComponentDescription.toDriveUnit(): SystemSetDriveUnitUpdateDTO {
    // Missing OEM id and bike type are only logged; mapping continues.
    if (oemApplicationId.isNullOrEmpty()) {
        AppLog.error(MAPPER, "Missing OEM Application Id")
    }

    if (getBikeType() == null) {
        AppLog.error(MAPPER, "Missing bike type (null)")
    }

    // The substitution flag is sent as 1 when active, else 0.
    val features = DriveUnitFeaturesDTO(getSportModeWithEmtbModeSubstitutionActive().asInt())

    // SPORT maps to code 1 and SPEED_BIKE to 2; any other value, including null, falls back to the
    // PEDELEC code 0.
    val bikeType = when (getBikeType()) {
        ENUM_BIKE_TYPE_PEDELEC -> BikeType.PEDELEC.code
        ENUM_BIKE_TYPE_SPEED_BIKE -> BikeType.SPEED_BIKE.code
        ENUM_BIKE_TYPE_SPORT -> BikeType.SPORT.code
        else -> BikeType.PEDELEC.code
    }

    // The serial number here is the hex form of the raw bytes, unlike the string serial used for
    // the HMI.
    val driveUnit = SystemSetDriveUnitUpdateDTO()
            .setSerialNumber(getSerialNumberRaw().bytesToHex())
            .setTypePartNumber(getPartNumber())
            .setSoftwareVersion(getSoftwareVersion().toStringVersion())
            .setHardwareVersion(getHardwareVersion().toStringVersion())
            .setType(bikeType)
            .setApplicationParameterId(getOemApplicationId())
            .setFeatures(features)

    // Maximum speed is copied only when that oneof case is the one set; otherwise the DTO field is
    // left untouched.
    if ((getMaximumSpeedForAssistanceOneofCase() != null
                    && getMaximumSpeedForAssistanceOneofCase() == MAXIMUM_SPEED_FOR_ASSISTANCE)) {
        driveUnit.setMaxSpeedForUdam(getMaximumSpeedForAssistance())
    }

    // Assistance gain follows the same oneof rule.
    if ((getMaximumAssistanceGainOneofCase() != null
                    && getMaximumAssistanceGainOneofCase() == MAXIMUM_ASSISTANCE_GAIN)) {
        driveUnit.setMaxAssistFactor(getMaximumAssistanceGain())
    }

    return driveUnit
}

/**
 * Maps the proto object to the battery information DTO.
 */
fun ComponentDescription.toBattery(): BatteryPackDTO {
    // An empty raw serial is only logged, and the battery then gets "" as its serial number.
    if (serialNumberRaw.isEmpty) AppLog.error(MAPPER, "Missing raw serial number for battery")

    // Type is fixed to 0 and the production date is explicitly null.
    val battery = BatteryPackDTO()
            .setType(0)
            .setProductionDate(null)
            .setSerialNumber(getSerialNumberRaw().bytesToHex())
            .setSoftwareVersion(getSoftwareVersion().toStringVersion())

    // The part number is attached only when non-empty; otherwise the battery is returned without
    // one.
    return if (getPartNumber().isNullOrEmpty()) battery else battery.setTypePartNumber(getPartNumber())
}

private fun Version.toStringVersion(): String = "${major}.${minor}.${bugfix}.${internal}"

private fun Boolean.asInt(): Int = if (this) 1 else 0
