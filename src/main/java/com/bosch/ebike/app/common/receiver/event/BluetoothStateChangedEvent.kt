package com.bosch.ebike.app.common.receiver.event

/**
 * A change of the Bluetooth adapter's state.
 *
 * @param state the new state, one of the BluetoothAdapter.STATE_* values
 */
data class BluetoothStateChangedEvent(val state: Int)
