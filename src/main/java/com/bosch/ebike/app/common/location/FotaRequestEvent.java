package com.bosch.ebike.app.common.location;

import com.bosch.ebike.app.common.system.BikeInfo;

/**
 * A firmware chunk requested by a device during a FOTA upload: the whole firmware size and the
 * byte range (offset, length) asked for.
 */
public class FotaRequestEvent {
    private final BikeInfo device;
    private final long firmwareSize;
    private final long offset;
    private final int length;

    /**
     * Values are kept as given, with no check against firmwareSize. Offset is a long, but one
     * request's length is an int.
     */
    public FotaRequestEvent(BikeInfo device, long firmwareSize, long offset, int length) {
        this.device = device;
        this.firmwareSize = firmwareSize;
        this.offset = offset;
        this.length = length;
    }

    public BikeInfo getDevice() {
        return device;
    }

    public long getFirmwareSize() {
        return firmwareSize;
    }

    public long getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }
}
