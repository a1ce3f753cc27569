/*
 * Holds four nullable identifying strings for a device, which outside code can read but set only
 * through DeviceInfoBuilder. Each builder setter stores its value and returns the builder so calls
 * can chain, and build() copies the builder's current values into a new DeviceInfo through the
 * private constructor.
 */
package com.bosch.ebike.app.common.map

/**
 * The public no-argument constructor yields an instance with all four fields null.
 */
class DeviceInfo() {
    var serialNumber: String? = null
        private set
    var partNumber: String? = null
        private set
    var softwareVersion: String? = null
        private set
    var hardwareVersion: String? = null
        private set

    // constructor used from builder
    private constructor(b: DeviceInfoBuilder) : this() {
        this.serialNumber = b.serialNumber
        this.softwareVersion = b.softwareVersion
        this.partNumber = b.partNumber
        this.hardwareVersion = b.hardwareVersion
    }

    class DeviceInfoBuilder {
        var serialNumber: String? = null
        var partNumber: String? = null
        var softwareVersion: String? = null
        var hardwareVersion: String? = null

        fun serialNumber(serialNumber: String?): DeviceInfoBuilder {
            this.serialNumber = serialNumber
            return this
        }

        fun partNumber(partNumber: String?): DeviceInfoBuilder {
            this.partNumber = partNumber
            return this
        }

        fun softwareVersion(softwareVersion: String?): DeviceInfoBuilder {
            this.softwareVersion = softwareVersion
            return this
        }

        fun hardwareVersion(hardwareVersion: String?): DeviceInfoBuilder {
            this.hardwareVersion = hardwareVersion
            return this
        }

        /**
         * Each call creates a fresh instance, so later builder changes leave instances already
         * built untouched.
         */
        fun build(): DeviceInfo {
            return DeviceInfo(this)
        }
    }
}
