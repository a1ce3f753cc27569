/*
 * Declares storage operations for firmware update metadata records, each found, updated, listed or
 * removed by the serial number of the device it belongs to.
 */
package com.bosch.ebike.app.bui330.persistence;

import com.bosch.ebike.app.bui330.firmware.model.FirmwareUpdateMetadata;

import java.util.List;

public interface Bui330Repository {

    FirmwareUpdateMetadata findBySerialNumber(String serialNumber);

    FirmwareUpdateMetadata updateState(String serialNumber, FirmwareUpdateMetadata.FirmwareUpdateState updateState);

    void update(FirmwareUpdateMetadata firmwareUpdateMetaData);

    List<FirmwareUpdateMetadata> findAll();

    void remove(String buiSerialNumber);
}
