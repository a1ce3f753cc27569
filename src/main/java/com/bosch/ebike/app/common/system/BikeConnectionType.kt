/*
 * Two Bluetooth transports a bike connection can use: classic or Low Energy.
 */
package com.bosch.ebike.app.common.system

enum class BikeConnectionType {
    BLUETOOTH_CLASSIC,
    BLUETOOTH_LE
}
