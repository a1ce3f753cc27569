/*
 * Drives one BLE link to a device through the states Idle, Connecting, KeyExchange, Registration
 * and Connected, and reports progress to registered listeners. A connect call stores the target in
 * Connecting and asks BleDeviceService to connect. Status events from EventBus then move the state
 * on. A ConnectedToDevice event starts a server-backed key exchange over a BSS session, a device
 * registration, or an unencrypted setup, and each of these ends in setUpCommunicationStackWith,
 * which wires MCSP to a CoapManager. Every transition goes through setMcspState, which cleans up
 * the old state and notifies listeners. BSS or MCSP errors ask the service to disconnect and
 * reconnect.
 */
package com.bosch.ebike.app.common.communication

import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import com.bosch.ebike.app.bss.BssSession
import com.bosch.ebike.app.bss.SecurityKey
import com.bosch.ebike.app.bss.keyestablishment.EntityId
import com.bosch.ebike.app.bss.keyestablishment.KeyExchangeManager
import com.bosch.ebike.app.bss.messageprotection.CounterMessageCipher
import com.bosch.ebike.app.bss.messageprotection.MessageCipher
import com.bosch.ebike.app.bss.protocol.BssCommunicationChannel
import com.bosch.ebike.app.bss.simplemessageprotocol.ErrorListener
import com.bosch.ebike.app.common.ble.BleDeviceService
import com.bosch.ebike.app.common.ble.status.ConnectionStatusHolder
import com.bosch.ebike.app.common.ble.status.ConnectionStatusHolder.ConnectionStatus.ConnectedToDevice
import com.bosch.ebike.app.common.ble.status.ConnectionStatusHolder.ConnectionStatus.Disconnected
import com.bosch.ebike.app.common.ble.status.ConnectionStatusHolder.ConnectionStatus.EstablishingConnection
import com.bosch.ebike.app.common.ble.status.ConnectionStatusHolder.ConnectionStatus.NoBondingConnection
import com.bosch.ebike.app.common.ble.status.ConnectionStatusHolder.ConnectionStatus.SearchingForDevice
import com.bosch.ebike.app.common.ble.BoschBleDeviceInformation
import com.bosch.ebike.app.common.ble.McspMetaData
import com.bosch.ebike.app.common.communication.coap.CoapManager
import com.bosch.ebike.app.common.communication.coap.CoapRouter
import com.bosch.ebike.app.common.communication.coap.CoapTransport
import com.bosch.ebike.app.common.communication.coap.ResponseDispatcher
import com.bosch.ebike.app.common.communication.handshake.KeyExchangeApi
import com.bosch.ebike.app.common.communication.handshake.KeyExchangeClient
import com.bosch.ebike.app.common.communication.mcsp.ChannelErrorListener
import com.bosch.ebike.app.common.communication.mcsp.ChannelId
import com.bosch.ebike.app.common.communication.mcsp.McspCommunicationChannel
import com.bosch.ebike.app.common.communication.mcsp.McspConnection
import com.bosch.ebike.app.common.communication.mcsp.security.PassThroughMessageProtector
import com.bosch.ebike.app.common.communication.token.DeviceRegistrationClient
import com.bosch.ebike.app.common.event.ble.EventBusDeviceUnbonded
import com.bosch.ebike.app.common.rest.RestClient
import com.bosch.ebike.app.common.user.UserManager
import com.bosch.ebike.app.common.util.AppLog
import com.bosch.ebike.app.common.util.KeyStoreRsaCipher
import com.bosch.ebike.app.common.util.Util
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Manages the communication with the server and the communication over BLE to the Nio.
 *
 * There are several communication steps (mostly in this class):
 *
 * 1. Initiate Bluetooth connection
 * 2. Key exchange with server
 * 3. Device registration with server
 * 4. Initiate MCSP connection to Nio
 * 5. CoAP Communication with Nio over MCSP
 *
 */
class BoschBleCommunicationManager(
    private val context: Context,
    private val restManager: RestClient,
    private val userManager: UserManager,
    private val encryptionManager: KeyStoreRsaCipher,
    private val eventBus: EventBus,
) : ErrorListener, ChannelErrorListener {


    /**
     * Callbacks for connection progress. Each call carries a state's tag, which is the tag given
     * to the connect method that started the connection, or the default tag of Idle.
     */
    interface ConnectionListener {

        /**
         * Built from the new Connected state. When no key existed, encryptedPreSharedKey is an
         * encrypted empty array and bssDeviceId is an empty array.
         */
        class ConnectionInfo(
            val bluetoothAddress: String,
            val deviceInformation: BoschBleDeviceInformation,
            val encryptedPreSharedKey: ByteArray,
            val bssDeviceId: ByteArray
        )

        /**
         * Called on each entry into Connected from a non-Connected state. mcspState is assigned
         * first, so getCoapManager already returns the new manager inside this callback.
         */
        fun onConnected(tag: String, connectionInfo: ConnectionInfo)
        /**
         * Called only when the establishing flag actually flips, with the tag of the state just
         * entered.
         */
        fun onEstablishingChanged(tag: String)
        /**
         * Called when Connected is left for any other state, after the old MCSP connection and
         * CoapManager have been cleaned up.
         */
        fun onDisconnected(tag: String, bluetoothAddress: String)
    }

    /**
     * Iteration works on a snapshot, so a listener may add or remove listeners from inside a
     * callback without a ConcurrentModificationException.
     */
    private val listeners = CopyOnWriteArrayList<ConnectionListener>()

    /**
     * The single current state. It is only replaced through setMcspState, so cleanup and
     * notifications are never skipped.
     */
    private var mcspState: McspState = McspState.Idle
    /**
     * Cached value of isEstablishingState for the current state, kept so that listeners are
     * notified only on changes.
     */
    private var establishing = false

    init {
        // Registers onBleLayerConnectionStatusChangedEvent as the receiver of
        // ConnectionStatusHolder posts.
        eventBus.register(this)
    }

    private fun setEstablishing(establishing: Boolean) {
        // Listeners are notified only on a real flip of the flag, so repeated state changes within
        // the same phase produce no duplicate onEstablishingChanged calls.
        if (this.establishing == establishing) return
        this.establishing = establishing

        // The tag is read after setMcspState has assigned the new state. A flip caused by moving
        // to Idle therefore passes Idle's default tag.
        listeners.forEach {
            it.onEstablishingChanged(mcspState.tag)
        }
    }

    /**
     * Central transition: cleans up the old state, assigns the new one, sends connect or
     * disconnect callbacks, and finally recomputes the establishing flag.
     */
    private fun setMcspState(newState: McspState) {
        val oldState = mcspState

        // This is reference equality, because the states are plain classes. A fresh Connecting
        // with identical fields still counts as a change. Only repeated Idle, a singleton object,
        // is skipped.
        if (oldState == newState) return

        AppLog.verbose(TAG, "Changing state " + oldState + " -> " + newState)

        // Cleanup runs before the new state is visible. For example, leaving Connected resets MCSP
        // and shuts down CoAP before onDisconnected fires.
        oldState.cleanup()
        mcspState = newState

        val oldStateConnected = oldState is McspState.Connected
        val newStateConnected = newState is McspState.Connected

        // Listeners get onDisconnected only when leaving Connected for a non-Connected state, and
        // the tag passed is that of the old Connected state.
        if (oldStateConnected && !newStateConnected) {
            listeners.forEach {
                it.onDisconnected(
                    oldState.tag, (oldState as McspState.Connected).targetAddress
                )
            }
        }

        // Going from one Connected instance to another fires neither onDisconnected nor
        // onConnected.
        if (!oldStateConnected && newState is McspState.Connected) {
            val connectionInfo = ConnectionListener.ConnectionInfo(
                (newState).targetAddress,
                (newState).deviceInformation,
                (newState).preSharedKey,
                (newState).bssDeviceId
            )

            listeners.forEach { listener -> listener.onConnected((newState).tag, connectionInfo) }
        }

        // The establishing flag follows isEstablishingState, which is true only while Connecting
        // with isEstablishing set or during KeyExchange, and false once Connected.
        setEstablishing(mcspState.isEstablishingState)
    }


    /**
     * 1. Search for and then establish a connection to an Nio via Bluetooth.
     * @param bleAddress Bluetooth address of the target device
     * @param appResponseCreator App Response where CoAP requests from the Nio will be delivered to.
     */
    fun connectWithDeviceInfo(
        bleAddress: String,
        appResponseCreator: CoapRouter,
        deviceLineName: String?,
        deviceName: String,
        tag: String
    ) {
        // withDevice is true here, so a non-null deviceLineName yields a DeviceIdentity. The
        // device is then registered with the server before it is connected.
        setupConnection(bleAddress, null, appResponseCreator, true, deviceLineName, deviceName, tag)
    }

    fun connect(bleAddress: String, appResponseCreator: CoapRouter, tag: String) {
        // No stored key and no device identity. If key exchange is enabled, a fresh exchange is
        // started; otherwise the connection is unencrypted.
        setupConnection(bleAddress, null, appResponseCreator, false, null, null, tag)
    }

    /**
     * @param encryptedPreSharedKey The Nio unique key encrypted with the app unique key
     * @param bssDeviceId The Device id.
     * @param appResponseCreator App Response where CoAP requests from the Nio will be delivered to.
     */
    fun connectEncrypted(
        bleAddress: String,
        encryptedPreSharedKey: ByteArray,
        bssDeviceId: ByteArray,
        appResponseCreator: CoapRouter,
        tag: String
    ) {
        // Like connectEncryptedWithDevice without a device identity, so no registration step
        // follows a key exchange.
        connectEncryptedWithDevice(
            bleAddress, encryptedPreSharedKey, bssDeviceId, appResponseCreator, false, null, null,
            tag
        )
    }

    /**
     * @param encryptedPreSharedKey The Nio unique key encrypted with the app unique key
     * @param bssDeviceId The Device id.
     * @param appResponseCreator App Response where CoAP requests from the Nio will be delivered to.
     */
    fun connectEncryptedWithDevice(
        bleAddress: String,
        encryptedPreSharedKey: ByteArray,
        bssDeviceId: ByteArray,
        appResponseCreator: CoapRouter,
        withDevice: Boolean,
        deviceLineName: String?,
        deviceName: String?,
        tag: String
    ) {
        // The stored key and id travel in a Pair and end up in Connecting's preSharedKey and
        // bssDeviceId.
        setupConnection(
            bleAddress,
            Pair(encryptedPreSharedKey, bssDeviceId),
            appResponseCreator,
            withDevice,
            deviceLineName,
            deviceName,
            tag
        )
    }

    private fun setupConnection(
        bleAddress: String,
        keys: Pair<ByteArray?, ByteArray?>?,
        appResponseCreator: CoapRouter,
        withDevice: Boolean,
        deviceLineName: String?,
        deviceName: String?,
        tag: String
    ) {
        // Matches any non-Idle state for this address, including a Connecting that is not yet
        // linked. Idle's address is null, so a request in Idle always goes through.
        if (bleAddress == mcspState.targetAddress) {
            AppLog.debug(
                TAG, "Ignoring request to connect to $bleAddress, already connected/connecting"
            )
            return
        }

        AppLog.debug(TAG, "Connection requested to $bleAddress on behalf of $tag")

        // The old target is dropped first. Its stack is cleaned up, listeners may get
        // onDisconnected, and the BLE service is told to disconnect before the new connect.
        if (mcspState != McspState.Idle) {
            disconnect()
        }

        // An identity exists only when withDevice is set and both names are non-null. Its presence
        // later selects the registration path.
        val deviceIdentity = when {
            withDevice && deviceLineName != null && deviceName != null ->
                DeviceIdentity(deviceLineName, deviceName)
            else -> null
        }

        // Starts with isEstablishing false. BLE status events later replace this state with copies
        // that carry the right flag.
        setMcspState(
            McspState.Connecting(
                bleAddress, keys?.first, keys?.second, appResponseCreator, deviceIdentity, tag,
                false
            )
        )

        AppLog.debug(TAG, "Requesting connect from BLE service, address: $bleAddress")
        // From here on, progress arrives asynchronously as ConnectionStatusHolder events on the
        // EventBus.
        context.startService(BleDeviceService.connectIntent(bleAddress, context))
    }

    /**
     * Disconnect from the Nio for which setupConnection was called before.
     */
    fun disconnect() {
        // Does nothing in Idle, because Idle has no target address.
        mcspState.targetAddress?.let { address ->

            AppLog.debug(TAG, "Disconnect requested from $address")

            // The state goes to Idle before the disconnect intent is sent. Later Searching or
            // Establishing events then find no target and do not rebuild Connecting.
            setMcspState(McspState.Idle)

            AppLog.debug(TAG, "Requesting disconnect from BLE service")
            context.startService(BleDeviceService.disconnectIntent(context))
        }
    }

    fun isConnectedTo(bleAddress: String): Boolean {
        // True only after the communication stack is wired, not during Connecting, KeyExchange or
        // Registration.
        return mcspState is McspState.Connected && mcspState.targetAddress == bleAddress
    }

    fun isEstablishing(bleAddress: String): Boolean {
        // The flag is true during Connecting with isEstablishing set and during KeyExchange. It is
        // false during Registration and Connected.
        return mcspState.targetAddress == bleAddress && this.establishing
    }

    /**
     * Example: Connecting(false) gives false, Connecting(true) gives true, KeyExchange gives true,
     * and Registration gives false. So moving from KeyExchange to Registration flips the flag and
     * fires onEstablishingChanged.
     */
    private val McspState.isEstablishingState
        get() = when (this) {
            is McspState.Connecting -> this.isEstablishing
            is McspState.KeyExchange -> true
            else -> false
        }

    /**
     * Returns null unless the connection to exactly this address has reached Connected.
     */
    fun getCoapManager(bleAddress: String): CoapManager? {
        return if (mcspState is McspState.Connected && (mcspState as McspState.Connected).targetAddress == bleAddress) {
            (mcspState as McspState.Connected).coapManager
        } else null
    }

    /**
     * Duplicates are kept, so adding the same listener twice produces two callbacks per event.
     */
    fun addListener(listener: ConnectionListener) {
        this.listeners.add(listener)
    }

    /**
     * Removes one occurrence of the listener.
     */
    fun removeListener(listener: ConnectionListener) {
        this.listeners.remove(listener)
    }

    /**
     * Delivered on the main thread, so transitions driven by BLE status run there. Status types
     * other than the five checked are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBleLayerConnectionStatusChangedEvent(
        connectionStatusChangedEvent: ConnectionStatusHolder
    ) {
        val connectionStatus = connectionStatusChangedEvent.connectionStatus

        if (connectionStatus is SearchingForDevice) {
            searchingForDevice(connectionStatus)
        } else if (connectionStatus is EstablishingConnection) {
            establishingConnection(connectionStatus)
        } else if (connectionStatus is ConnectedToDevice) {
            connectedToDevice(connectionStatus)
        } else if (connectionStatus is Disconnected) {
            // Only logs. mcspState is left as it is, so a remembered target is moved back to
            // Connecting only by a later Searching or Establishing event.
            idleConnectionStatus()
        } else if (connectionStatus is NoBondingConnection) {
            noBondingConnection(connectionStatus)
        }

    }

    private fun noBondingConnection(connectionStatus: NoBondingConnection) {
        AppLog.debug(
            TAG, "BLE layer has lost bonding " + "with: " + connectionStatus.bleAddress
        )
        // Only announces the lost bonding to other subscribers. The connection state is not
        // changed here.
        eventBus.post(EventBusDeviceUnbonded(connectionStatus.bleAddress))
    }

    private fun idleConnectionStatus() {
        AppLog.debug(TAG, "BLE layer idle")
    }

    /**
     * Rebuilds Connecting with isEstablishing false from whatever state holds the target. For
     * example, from Connected this tears down the stack and fires onDisconnected. In Idle the null
     * checks skip it.
     */
    private fun searchingForDevice(connectionStatus: SearchingForDevice) {
        AppLog.debug(TAG, "BLE layer searching for device " + connectionStatus.bleAddress)

        val state = mcspState
        val bleAddress = state.targetAddress
        val appResponseCreator = state.appResponseCreator
        val tag = state.tag

        // Every non-Idle state provides address, router and tag. Stored keys and identity carry
        // over, so a reconnect keeps its original path.
        if (bleAddress != null && appResponseCreator != null && tag != null) {
            setMcspState(
                McspState.Connecting(
                    bleAddress, state.preSharedKey, state.bssDeviceId, appResponseCreator,
                    state.deviceIdentity, tag, false
                )
            )
        }
    }

    /**
     * Same as searchingForDevice but with isEstablishing true. The establishing flag flips, and
     * listeners get onEstablishingChanged with the target's tag.
     */
    private fun establishingConnection(connectionStatus: EstablishingConnection) {
        AppLog.debug(
            TAG, "BLE layer establishing connection to " + "device " + connectionStatus.bleAddress
        )

        val state = mcspState
        val bleAddress = state.targetAddress
        val appResponseCreator = state.appResponseCreator
        val tag = state.tag

        if (bleAddress != null && appResponseCreator != null && tag != null) {
            setMcspState(
                McspState.Connecting(
                    bleAddress, state.preSharedKey, state.bssDeviceId, appResponseCreator,
                    state.deviceIdentity, tag, true
                )
            )
        }
    }

    /**
     * Chooses the security path once the BLE layer reports the link and its MCSP and BSS channels.
     */
    private fun connectedToDevice(connectionStatus: ConnectedToDevice) {
        val state = mcspState

        // Ignores events for another address, or events arriving outside Connecting, such as a
        // second connect event during KeyExchange.
        if (state !is McspState.Connecting || state.targetAddress != connectionStatus.bleAddress) {
            AppLog.debug(
                TAG,
                "Unexpected BLE connect event in state " + mcspState + " for " + "device " + connectionStatus.bleAddress
            )
            return
        }

        val currentUser = userManager.currentUser

        // Without a user the method returns and the state stays Connecting until the next BLE
        // event.
        if (currentUser == null) {
            AppLog.error(TAG, "No user set, cannot perform key exchange")
            return
        }

        // There are three routes: key exchange when enabled; otherwise registration when an
        // identity exists; otherwise a pass-through connection.
        if (keyExchangeEnabled) {
            // The entity identifies this phone and this user to the key exchange.
            val entityId = EntityId(Util.getAndroidDeviceId(context), currentUser.userId)

            startKeyExchange(
                entityId = entityId,
                targetAddress = state.targetAddress,
                preSharedKey = state.preSharedKey,
                bssDeviceId = state.bssDeviceId,
                appResponseCreator = state.appResponseCreator,
                deviceIdentity = state.deviceIdentity,
                deviceInfo = connectionStatus.deviceInformation,
                mcspMetaData = connectionStatus.mcspMetaData,
                mcspCommunicationChannel = connectionStatus.mcspCommunicationChannel,
                bssCommunicationChannel = connectionStatus.bssCommunicationChannel,
                tag = state.tag
            )

        } else if (state.deviceIdentity != null) {
            AppLog.debug(TAG, "Bypassing key exchange and do registration")

            // No security key is passed, so setUpCommunicationStack later falls back to
            // PassThroughMessageProtector.
            enterRegistration(
                state.targetAddress, state.preSharedKey, state.bssDeviceId,
                state.appResponseCreator, state.deviceIdentity,
                connectionStatus.deviceInformation, connectionStatus.mcspMetaData,
                connectionStatus.mcspCommunicationChannel, null, state.tag
            )
        } else {
            AppLog.debug(TAG, "Bypassing key exchange and setting up unencrypted connection")
            // Skips Registration and goes straight to Connected with pass-through message
            // protection.
            connectUnencrypted(
                state, connectionStatus.deviceInformation, connectionStatus.mcspMetaData,
                connectionStatus.mcspCommunicationChannel
            )
        }
    }

    /**
     * Builds a BSS session and a server-backed KeyExchangeManager over the BSS channel, enters
     * KeyExchange, and starts the exchange.
     */
    private fun startKeyExchange(
        entityId: EntityId,
        targetAddress: String,
        preSharedKey: ByteArray?,
        bssDeviceId: ByteArray?,
        appResponseCreator: CoapRouter,
        deviceIdentity: DeviceIdentity?,
        deviceInfo: BoschBleDeviceInformation,
        mcspMetaData: McspMetaData,
        mcspCommunicationChannel: McspCommunicationChannel,
        bssCommunicationChannel: BssCommunicationChannel,
        tag: String
    ) {
        // create BSS session manager on the BSS communication channel for key exchange
        val bssSessionManager = BssSession(bssCommunicationChannel)
        // BSS failures reach onError, which only reacts while the state is KeyExchange.
        bssSessionManager.addListener(this)

        // create key exchange manager
        val keyExchangeApi = restManager.createRxService(KeyExchangeApi::class.java)
        // The REST client supplies the Rx service that the key exchange uses to talk to the
        // server.
        val keyExchangeClient = KeyExchangeClient(keyExchangeApi)
        val keyExchangeManager = KeyExchangeManager(
            entityId, bssSessionManager.protocol, keyExchangeClient
        )

        // enter the key exchange state
        setMcspState(
            McspState.KeyExchange(
                targetAddress, preSharedKey, bssDeviceId, appResponseCreator, deviceIdentity, tag,
                deviceInfo, mcspMetaData, mcspCommunicationChannel, bssSessionManager,
                keyExchangeManager
            )
        )

        // initiate key exchange
        val decryptedKey = when (preSharedKey) {
            // A stored key is held encrypted by the keystore cipher and must be decrypted before
            // the exchange can use it.
            null -> null
            else -> encryptionManager.decrypt(preSharedKey)
        }

        // key-exchange-protocol is "asynchronous" => use callback once it's done
        if (decryptedKey == null || bssDeviceId == null) {
            // start is called only after KeyExchange is set, so the callback finds the state it
            // expects. If the decrypted key or the device id is missing, a fresh exchange is
            // started. For example, connect() passes neither, while connectEncrypted with stored
            // values takes the other branch.
            keyExchangeManager.start(::onKeyNegotiationDone)
        } else {
            keyExchangeManager.start(decryptedKey, bssDeviceId, ::onKeyNegotiationDone)
        }
    }

    /**
     * Completion of the key exchange. The success result carries the security key, the device id
     * and a new pre-shared key.
     */
    private fun onKeyNegotiationDone(keyExchangeResult: KeyExchangeManager.KeyExchangeResult) {

        val state = mcspState

        // Drops results that arrive after the state has moved on, for example after disconnect()
        // switched to Idle.
        if (state !is McspState.KeyExchange) return

        when (keyExchangeResult) {
            is KeyExchangeManager.KeyExchangeResult.Success -> {
                // The new pre-shared key is encrypted by the keystore cipher before it is kept in
                // state or given to listeners.
                val encryptedDeviceId =
                    encryptionManager.encrypt(keyExchangeResult.preSharedKey)

                // With a device identity the device is registered first; without one the encrypted
                // stack is set up directly.
                if (state.deviceIdentity != null) {
                    resumeFromKeyExchange(
                        state, keyExchangeResult.securityKey,
                        keyExchangeResult.deviceId, encryptedDeviceId
                    )
                } else {
                    connectAfterKeyExchange(
                        state, keyExchangeResult.securityKey,
                        keyExchangeResult.deviceId, encryptedDeviceId
                    )
                }
            }
            is KeyExchangeManager.KeyExchangeResult.Failure -> requestReconnect(state.targetAddress)
        }
    }

    /**
     * The new id and encrypted key replace the stored ones, and the security key is carried into
     * Registration.
     */
    private fun resumeFromKeyExchange(
        state: McspState.KeyExchange,
        securityStack: SecurityKey,
        encryptedDeviceId: ByteArray,
        encryptedPreSharedKey: ByteArray
    ) {
        enterRegistration(
            state.targetAddress, encryptedPreSharedKey, encryptedDeviceId, state.appResponseCreator,
            state.deviceIdentity, state.deviceInformation, state.mcspMetaData,
            state.mcspCommunicationChannel, securityStack, state.tag
        )
    }

    /**
     * Enters Registration and asks the server to register the device using its serial number,
     * names and versions. The result arrives in onDeviceRegistered.
     */
    private fun enterRegistration(
        targetAddress: String,
        preSharedKey: ByteArray?,
        bssDeviceId: ByteArray?,
        appResponseCreator: CoapRouter,
        deviceIdentity: DeviceIdentity?,
        deviceInfo: BoschBleDeviceInformation,
        mcspMetaData: McspMetaData,
        mcspCommunicationChannel: McspCommunicationChannel,
        securityKey: SecurityKey?,
        tag: String
    ) {
        AppLog.debug(TAG, "Transition to registration state")

        // The state is set before the request, so the callback's Registration check holds when the
        // result returns.
        setMcspState(
            McspState.Registration(
                targetAddress,
                preSharedKey,
                bssDeviceId,
                appResponseCreator,
                deviceIdentity,
                tag,
                deviceInfo,
                mcspMetaData,
                mcspCommunicationChannel,
                securityKey
            )
        )

        val registrationClient = DeviceRegistrationClient(restManager)

        registrationClient.registerDevice(
            deviceInfo.serialNumber,
            deviceIdentity?.deviceName,
            deviceIdentity?.deviceLineName,
            deviceInfo.hardwareVersion,
            deviceInfo.bluetoothStackSoftwareVersion,
            ::onDeviceRegistered
        )
    }

    /**
     * Result of the registration request. On success the stack is built; otherwise the method asks
     * for a reconnect.
     */
    private fun onDeviceRegistered(address: String, successfullyRegistered: Boolean) {
        AppLog.debug(
            TAG, "Device ($address) was registered " + successfullyRegistered + " in state " + mcspState
        )

        val state = mcspState

        // Results that arrive outside Registration are ignored.
        if (state !is McspState.Registration) return

        // The reported address must equal the serial number of the device in the current state. A
        // result for another device takes the error branch.
        if (successfullyRegistered && state.deviceInformation.serialNumber == address) {
            setUpCommunicationStack(state)
        } else {
            AppLog.debug(
                TAG,
                "Error registering device, success:" + successfullyRegistered + " on " + "device " + address
            )
            // The state stays Registration. The reconnect events then rebuild Connecting, and the
            // path is tried again.
            requestReconnect(state.targetAddress)
        }
    }

    /**
     * BSS errors matter only during KeyExchange. In other states they are logged and otherwise
     * ignored.
     */
    override fun onError(exception: Exception) {
        AppLog.error(
            TAG, "BSS error, dropping connection and reconnecting: " + exception.message
        )

        if (mcspState is McspState.KeyExchange) {
            val state = mcspState as McspState.KeyExchange

            requestReconnect(state.targetAddress)
        }
    }

    /**
     * Both MCSP send and receive failures lead to the same reconnect handling.
     */
    override fun onSendFailed(errorCode: Int, message: String?, channelId: ChannelId?) {
        reconnectAfterMcspError(message ?: "")
    }

    override fun onReceiveFailed(errorCode: Int, message: String?, channelId: ChannelId?) {
        reconnectAfterMcspError(message ?: "")
    }

    /**
     * Reconnects only while Connected, because McspConnection registers this listener only when
     * the stack is built.
     */
    private fun reconnectAfterMcspError(message: String) {

        if (mcspState is McspState.Connected) {
            AppLog.error(TAG, "MCSP error, reconnecting: $message")

            val state = mcspState as McspState.Connected
            requestReconnect(state.targetAddress)
        }
    }

    /**
     * Asks the service to disconnect and then connect, without changing the state here. The BLE
     * status events that follow move the kept target back through Connecting.
     */
    private fun requestReconnect(address: String) {
        AppLog.debug(TAG, "Requesting reconnect from BLE service, address: $address")

        context.startService(BleDeviceService.disconnectIntent(context))
        context.startService(BleDeviceService.connectIntent(address, context))
    }

    /**
     * Registration stores only a security key, not a cipher, so the cipher is chosen here.
     */
    private fun setUpCommunicationStack(state: McspState.Registration) {

        // Connected needs non-null arrays. A missing key becomes an encrypted empty array, and a
        // missing id becomes an empty array.
        val preSharedKey = state.preSharedKey ?: encryptionManager.encrypt(ByteArray(0))
        val bssDeviceId = state.bssDeviceId ?: ByteArray(0)

        // A key from the exchange gives counter-based protection. Registration without key
        // exchange gives pass-through.
        val messageCipher: MessageCipher = if (state.securityKey != null) {
            CounterMessageCipher(state.securityKey)
        } else {
            PassThroughMessageProtector()
        }

        setUpCommunicationStackWith(
            state.targetAddress, state.deviceInformation, state.mcspMetaData, preSharedKey,
            bssDeviceId, state.appResponseCreator, state.deviceIdentity,
            state.mcspCommunicationChannel, messageCipher, state.tag
        )
    }

    /**
     * Key exchange without a device identity goes straight to Connected, always with
     * CounterMessageCipher.
     */
    private fun connectAfterKeyExchange(
        state: McspState.KeyExchange,
        securityStack: SecurityKey,
        encryptedDeviceId: ByteArray,
        encryptedPreSharedKey: ByteArray
    ) {

        // The negotiated security key protects every MCSP message from here on.
        val messageCipher = CounterMessageCipher(securityStack)

        setUpCommunicationStackWith(
            state.targetAddress, state.deviceInformation, state.mcspMetaData,
            encryptedPreSharedKey, encryptedDeviceId, state.appResponseCreator,
            state.deviceIdentity, state.mcspCommunicationChannel, messageCipher, state.tag
        )
    }

    /**
     * Used when key exchange is disabled and there is no device identity. Any stored key and id
     * are kept as they are.
     */
    private fun connectUnencrypted(
        state: McspState.Connecting,
        deviceInfo: BoschBleDeviceInformation,
        mcspMetaData: McspMetaData,
        mcspCommunicationChannel: McspCommunicationChannel
    ) {
        val preSharedKey = state.preSharedKey ?: encryptionManager.encrypt(ByteArray(0))
        val bssDeviceId = state.bssDeviceId ?: ByteArray(0)

        setUpCommunicationStackWith(
            state.targetAddress, deviceInfo, mcspMetaData, preSharedKey, bssDeviceId,
            state.appResponseCreator, state.deviceIdentity, mcspCommunicationChannel,
            PassThroughMessageProtector(), state.tag
        )
    }

    /**
     * Common final step of every path. It wires MCSP and CoAP together and publishes them as
     * Connected.
     */
    private fun setUpCommunicationStackWith(
        targetAddress: String,
        deviceInfo: BoschBleDeviceInformation,
        mcspMetaData: McspMetaData,
        preSharedKey: ByteArray,
        bssDeviceId: ByteArray,
        appResponseCreator: CoapRouter,
        deviceIdentity: DeviceIdentity?,
        mcspCommunicationChannel: McspCommunicationChannel,
        messageCipher: MessageCipher,
        tag: String
    ) {
        // The cipher chosen by the caller protects every message sent or received on this MCSP
        // connection.
        val mcspStackManager = McspConnection(mcspCommunicationChannel, messageCipher, mcspMetaData)
        // Send and receive failures reach onSendFailed and onReceiveFailed.
        mcspStackManager.addErrorListener(this)

        // The dispatcher and transport are wired into the CoapManager, and the router handles CoAP
        // requests that come from the device.
        val appResponseHandler = ResponseDispatcher()
        val coapManager = CoapManager(
            mcspStackManager, appResponseHandler, CoapTransport(appResponseCreator)
        )
        // Incoming MCSP messages go to the CoapManager. It is wired before the state is published,
        // so listeners never see a half-built stack.
        mcspStackManager.setReceiver(coapManager)

        // The Connected state is built with a null device identity.
        setMcspState(
            McspState.Connected(
                targetAddress, preSharedKey, bssDeviceId, null, tag, deviceInfo, mcspMetaData,
                appResponseCreator, mcspStackManager, coapManager
            )
        )
    }

    /**
     * Each state carries everything the next transition needs. Only Connected and KeyExchange own
     * resources, which are released in cleanup.
     */
    private sealed class McspState {

        /**
         * Open properties default to null so that Idle has no target. The null checks in
         * setupConnection, disconnect and the BLE handlers depend on this.
         */
        open val targetAddress: String? = null
        open val preSharedKey: ByteArray? = null
        open val bssDeviceId: ByteArray? = null
        open val appResponseCreator: CoapRouter? = null
        open val deviceIdentity: DeviceIdentity? = null
        /**
         * The tag defaults to the literal text "null", which Idle passes to onEstablishingChanged.
         */
        open val tag: String = "null"

        /**
         * Called when leaving the state.
         */
        open fun cleanup() {}

        /**
         * Logs only the state name and address, leaving keys and channels out of the log.
         */
        override fun toString(): String {
            return javaClass.simpleName + "(targetAddress=" + targetAddress + ")"
        }

        /**
         * Singleton, so Idle-to-Idle transitions are skipped by setMcspState.
         */
        object Idle : McspState() {
            override fun toString(): String {
                return javaClass.simpleName
            }
        }

        /**
         * Waiting for the BLE link. isEstablishing is true only after an EstablishingConnection
         * event.
         */
        class Connecting(
            override val targetAddress: String,
            override val preSharedKey: ByteArray?,
            override val bssDeviceId: ByteArray?,
            override val appResponseCreator: CoapRouter,
            override val deviceIdentity: DeviceIdentity?,
            override val tag: String,
            val isEstablishing: Boolean
        ) : McspState()

        /**
         * Waiting for server registration. securityKey is null when key exchange was skipped.
         */
        class Registration(
            override val targetAddress: String,
            override val preSharedKey: ByteArray?,
            override val bssDeviceId: ByteArray?,
            override val appResponseCreator: CoapRouter,
            override val deviceIdentity: DeviceIdentity?,
            override val tag: String,
            val deviceInformation: BoschBleDeviceInformation,
            val mcspMetaData: McspMetaData,
            val mcspCommunicationChannel: McspCommunicationChannel,
            val securityKey: SecurityKey?
        ) : McspState()

        /**
         * The only state with a live CoapManager. Its key and id are never null.
         */
        class Connected(
            override val targetAddress: String,
            override val preSharedKey: ByteArray,
            override val bssDeviceId: ByteArray,
            override val deviceIdentity: DeviceIdentity?,
            override val tag: String,
            val deviceInformation: BoschBleDeviceInformation,
            private val mcspMetaData: McspMetaData,
            override val appResponseCreator: CoapRouter,
            private val mcspStackManager: McspConnection,
            val coapManager: CoapManager
        ) : McspState() {

            // Called from setMcspState on leaving Connected, before any listener is notified.
            override fun cleanup() {
                mcspStackManager.reset()
                coapManager.shutdown()
            }
        }

        /**
         * Owns the BSS session and key exchange manager until it is left.
         */
        class KeyExchange(
            override val targetAddress: String,
            override val preSharedKey: ByteArray?,
            override val bssDeviceId: ByteArray?,
            override val appResponseCreator: CoapRouter,
            override val deviceIdentity: DeviceIdentity?,
            override val tag: String,
            val deviceInformation: BoschBleDeviceInformation,
            val mcspMetaData: McspMetaData,
            val mcspCommunicationChannel: McspCommunicationChannel,
            private val securityStackManager: BssSession,
            private val keyExchangeManager: KeyExchangeManager
        ) : McspState() {

            /**
             * Runs on every exit, including success. The session is closed and the manager's key
             * is cleared once Registration or Connected is entered.
             */
            override fun cleanup() {
                securityStackManager.close()
                keyExchangeManager.advance()
                keyExchangeManager.clearKey()
            }
        }
    }

    /**
     * Names sent to the server during registration. Its presence also selects the registration
     * path.
     */
    private class DeviceIdentity(val deviceLineName: String, val deviceName: String)

    /**
     * Each write type is tied to an Android GATT write-type constant and carries a payload size.
     */
    enum class WriteType(val code: Int, val payloadSize: Int) {
        WRITE_NO_RESPONSE(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, 4),
        WRITE(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, 8),
        INVALID(0, 0);

        companion object {
            /**
             * Linear search over the constants; an unknown code returns INVALID.
             */
            fun fromCode(code: Int): WriteType {
                for (writeType in values()) {
                    if (writeType.code == code) {
                        return writeType
                    }
                }
                return INVALID
            }
        }
    }

    /**
     * Three priority levels, each holding an integer value.
     */
    enum class ConnectionPriority(private val value: Int) {
        PERFORMANCE(1),
        BALANCED(0),
        LOW_POWER(2);

        companion object
    }

    companion object {

        /**
         * Log tag shared by every log line in this class.
         */
        private val TAG: String = BoschBleCommunicationManager::class.java.simpleName

        /**
         * Read in connectedToDevice. When false, the key exchange is skipped in favor of
         * registration or an unencrypted link.
         */
        private var keyExchangeEnabled = true
        /**
         * Public and kept in the companion object, so one setting is shared by all instances.
         */
        var writeType = WriteType.WRITE_NO_RESPONSE
        private var connectionPriority = ConnectionPriority.PERFORMANCE
    }
}
