// Stands in for the bike's BLE display: it advertises, serves the device-information, MCSP and BSS GATT services on Robolectric's Bluetooth shadows, and runs the display's side of the key exchange, MCSP and CoAP.
package com.bosch.ebike.stubs.display

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import com.bosch.ebike.app.bss.protocol.BssCommunicationChannel
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID
import java.util.concurrent.locks.LockSupport

/**
 * One display. [attach] makes it reachable at [address]: the app's `connectGatt` gets a GATT
 * client whose writes reach this display and whose notifications and indications come from it.
 * [advertise] puts its advertisement in front of the app's scans. Everything the display sends is
 * posted to the main looper, as the Bluetooth stack would, so tests drive the link with [runUntil].
 */
class BleDisplay(
    val address: String = "C0:FF:EE:00:03:30",
    val name: String = "Display",
    /** The component type byte of the advertised manufacturer data (10 EB 00 type): 35, what the display module scans for. */
    val componentType: Byte = 35,
    val manufacturerId: Int = 678,
    val manufacturerName: String = "Robert Bosch GmbH",
    val partNumber: String = "BUI330-0001",
    val serialNumber: String = "4242000330",
    val hardwareRevision: String = "2.1",
    val firmwareRevision: String = "BT 3.4.1",
    val softwareRevision: String = "1.8.0",
    /** MCSP meta data: server version and MTU size the app sizes its frames by. */
    val mcspVersion: Int = 2,
    val mcspMtu: Int = 558,
    /** Holder reference in the display's certificate: the BSS device id. */
    val deviceId: ByteArray = "DISPLAY-0330".toByteArray(),
) {
    private val main = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    /** The app's latest connection attempt while switched off: the phone keeps it up until the display is back. */
    @Volatile
    private var pending: BluetoothGatt? = null

    private val mcspMiso = characteristic(MCSP_MISO, PROPERTY_NOTIFY)
    private val bssMiso = characteristic(BSS_MISO, PROPERTY_INDICATE)
    private val services = listOf(
        service(DIS_SERVICE, characteristic(MANUFACTURER, PROPERTY_READ, manufacturerName),
            characteristic(MODEL, PROPERTY_READ, partNumber), characteristic(SERIAL, PROPERTY_READ, serialNumber),
            characteristic(HARDWARE, PROPERTY_READ, hardwareRevision),
            characteristic(FIRMWARE, PROPERTY_READ, firmwareRevision),
            characteristic(SOFTWARE, PROPERTY_READ, softwareRevision)),
        service(MCSP_SERVICE, characteristic(MCSP_META, PROPERTY_READ).apply {
            value = byteArrayOf(mcspVersion.toByte(), mcspMtu.toByte(), (mcspMtu shr 8).toByte())
        }, mcspMiso, characteristic(MCSP_MOSI, PROPERTY_WRITE_NO_RESPONSE or PROPERTY_WRITE)),
        service(BSS_SERVICE, bssMiso, characteristic(BSS_MOSI, PROPERTY_WRITE)),
    )

    /** The display's end of the BSS characteristics, as the key exchange sees it. */
    private val bss = object : BssCommunicationChannel {
        override var listener: BssCommunicationChannel.ChannelListener? = null
        override fun send(message: ByteArray, completionCallback: () -> Unit) = notify(bssMiso, message, completionCallback)
    }

    /** Known pre-shared keys, issued by the backend, for each app entity id. */
    val sharedKeys = HashMap<String, ByteArray>()
    val keyExchange = DisplayKeyExchange(this, bss)
    /** The display's MCSP/CoAP stack, set up once a session key is agreed. */
    @Volatile
    var coap: DisplayCoap? = null
        private set
    /** Every value the app wrote, and every value the display sent, by characteristic. */
    val writes = mutableListOf<Pair<UUID, ByteArray>>()
    val sent = mutableListOf<Pair<UUID, ByteArray>>()

    fun attach(): BleDisplay {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { connected -> accept(connected) }
        pending?.takeUnless { shadowOf(it).isClosed }?.let { accept(it) }
        pending = null
        return this
    }

    /**
     * Switches the display off: the link drops and connection attempts go unanswered until
     * [attach], which answers the latest one the app has not closed.
     */
    fun switchOff() {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setGattConnectionInterceptor { pending = it }
        val link = gatt ?: return
        gatt = null
        app = null
        coap?.close()
        coap = null
        main.post { shadowOf(link).notifyDisconnection(address) }
    }

    /** Shows the advertisement to the running scans and to scans started later. */
    fun advertise() {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        val payload = byteArrayOf(0x10, 0xEB.toByte(), 0x00, componentType)
        val nameBytes = name.toByteArray()
        val advertisement = byteArrayOf(2, 0x01, 0x06, (nameBytes.size + 1).toByte(), 0x09) + nameBytes +
            byteArrayOf((payload.size + 3).toByte(), 0xFF.toByte(), manufacturerId.toByte(), (manufacturerId shr 8).toByte()) + payload
        val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, advertisement) as ScanRecord
        // The signal strength is fixed at -60 here, where a real scan result carries the strength
        // measured for that advertisement.
        val result = ScanResult(device, record, -60, System.nanoTime())
        val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
        scanner.addScanResult(result)
        scanner.scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    private fun accept(connected: BluetoothGatt) {
        val shadow = shadowOf(connected)
        val appCallback = shadow.gattCallback
        services.forEach { shadow.addDiscoverableService(it) }
        shadow.allowCharacteristicNotification(mcspMiso)
        shadow.allowCharacteristicNotification(bssMiso)
        shadow.setGattCallback(Link(appCallback))
        gatt = connected
        app = appCallback
        main.post { shadow.notifyConnection(address) }
    }

    /**
     * Everything sent here reaches the app's callback whether or not the app enabled it through
     * the client configuration descriptor, unlike a BLE server, which notifies or indicates only
     * after the client has switched that on. Indications on the BSS characteristic get no
     * confirmation from the app, and done runs after the post even when no link is up.
     */
    internal fun notify(characteristic: BluetoothGattCharacteristic, value: ByteArray, done: () -> Unit) {
        synchronized(sent) { sent += characteristic.uuid to value.copyOf() }
        main.post {
            val gatt = gatt
            val app = app
            if (gatt != null && app != null) app.onCharacteristicChanged(gatt, characteristic, value.copyOf())
            done()
        }
    }

    internal fun notifyMcsp(frame: ByteArray, done: () -> Unit) = notify(mcspMiso, frame, done)

    /** Sends a raw MCSP frame, bypassing the display's own stack (for malformed frames). */
    fun sendMcspFrame(frame: ByteArray) = notifyMcsp(frame) {}

    internal fun startMcsp(coap: DisplayCoap) {
        this.coap?.close()
        this.coap = coap
    }

    private fun onWrite(uuid: UUID, value: ByteArray) {
        synchronized(writes) { writes += uuid to value }
        when (uuid) {
            BSS_MOSI -> bss.listener?.onMessage(value)
            MCSP_MOSI -> coap?.onFrame(value)
        }
    }

    /** The GATT callback the app registered, seen through the display's end of the link. */
    private inner class Link(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // The app dropped the link: the display's MCSP session (and its threads) ends with it;
            // a request of the display's still waiting gets no answer.
            if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == this@BleDisplay.gatt) {
                this@BleDisplay.gatt = null
                this@BleDisplay.app = null
                coap?.mcsp?.reset()
            }
            app.onConnectionStateChange(gatt, status, newState)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

        @Deprecated("as in the platform")
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
            app.onCharacteristicRead(gatt, characteristic, characteristic.value, status)

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val value = characteristic.value.copyOf()
            app.onCharacteristicWrite(gatt, characteristic, status)
            // As over the air, the display takes the value in after the app's stack has the write done.
            main.post { onWrite(characteristic.uuid, value) }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
            app.onDescriptorWrite(gatt, descriptor, status)

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)
    }

    companion object {
        private fun uuid16(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805F9B34FB")
        val DIS_SERVICE: UUID = uuid16("180A")
        val MANUFACTURER = uuid16("2A29")
        val MODEL = uuid16("2A24")
        val SERIAL = uuid16("2A25")
        val HARDWARE = uuid16("2A27")
        val FIRMWARE = uuid16("2A26")
        val SOFTWARE = uuid16("2A28")
        private val CLIENT_CONFIG = uuid16("2902")
        val MCSP_SERVICE: UUID = UUID.fromString("424F5343-4820-4D43-5350-76012E002E00")
        val MCSP_META: UUID = UUID.fromString("424F5343-4820-4D43-5350-20204D657461")
        val MCSP_MISO: UUID = UUID.fromString("424F5343-4820-4D43-5350-20204D49534F")
        val MCSP_MOSI: UUID = UUID.fromString("424F5343-4820-4D43-5350-20204D4F5349")
        val BSS_SERVICE: UUID = UUID.fromString("424F5343-4820-4253-5376-76012E002E00")
        val BSS_MISO: UUID = UUID.fromString("424F5343-4820-4253-5320-20204D49534F")
        val BSS_MOSI: UUID = UUID.fromString("424F5343-4820-4253-5320-20204D4F5349")

        private fun characteristic(uuid: UUID, properties: Int, text: String? = null) =
            BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ or
                BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
                if (properties and (PROPERTY_NOTIFY or PROPERTY_INDICATE) != 0) {
                    addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE))
                }
                if (text != null) value = text.toByteArray()
            }

        private fun service(uuid: UUID, vararg characteristics: BluetoothGattCharacteristic) =
            BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                characteristics.forEach { addCharacteristic(it) }
            }

        /**
         * Runs the main looper (and its clock, in small steps) until [done] holds or [timeoutMs]
         * of real time pass; background threads of both ends keep running meanwhile. What they post
         * to the main looper runs as soon as it is posted, as on a phone, not on the next step:
         * each MCSP frame waits for its write to complete on the main looper before the next.
         */
        fun runUntil(timeoutMs: Long = 5000, done: () -> Boolean): Boolean {
            val end = System.currentTimeMillis() + timeoutMs
            val looper = shadowOf(Looper.getMainLooper())
            while (true) {
                looper.idle()
                if (done()) return true
                if (System.currentTimeMillis() > end) return false
                looper.idleFor(Duration.ofMillis(5))
                val next = System.nanoTime() + 5_000_000
                while (System.nanoTime() < next) {
                    looper.idle()
                    LockSupport.parkNanos(100_000)
                }
            }
        }
    }
}
