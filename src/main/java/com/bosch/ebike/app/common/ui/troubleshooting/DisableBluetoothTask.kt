package com.bosch.ebike.app.common.ui.troubleshooting

import android.bluetooth.BluetoothAdapter

// Turns Bluetooth back on after it was switched off
internal class DisableBluetoothTask(private val adapter: BluetoothAdapter) : Runnable {
    /**
     * Despite the class name, this switches the adapter on.
     */
    override fun run() {
        adapter.enable()
    }
}
