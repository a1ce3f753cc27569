// Stands in for the phone's Bluetooth stack finding an app's RFCOMM server by its service record: Robolectric's adapter shadow, which also keeps the server socket the app last listened on for each service UUID (named in robolectric.properties).
package com.bosch.ebike.stubs.display

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothServerSocket
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothAdapter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

@Implements(BluetoothAdapter::class)
class RfcommServers : ShadowBluetoothAdapter() {
    @Implementation
    override fun listenUsingRfcommWithServiceRecord(name: String, uuid: UUID): BluetoothServerSocket =
        super.listenUsingRfcommWithServiceRecord(name, uuid).also { listening[uuid] = it }

    companion object {
        /** The server socket last opened for each service UUID (a test clears it before its start). */
        val listening = ConcurrentHashMap<UUID, BluetoothServerSocket>()
    }
}
