/*
 * Holds the MCSP server version and MTU size, defaulting to 1 and 558.
 */
package com.bosch.ebike.app.common.ble

data class McspMetaData(
    val serverVersion: Int = 1,
    val serverMTUSize: Int = 558
) {
    override fun toString() = "BoschMcspMetaData(serverVersion=$serverVersion, serverMTUSize=$serverMTUSize)"
}
