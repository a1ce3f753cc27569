package com.bosch.ebike.app.common.communication

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import org.robolectric.RuntimeEnvironment
import com.bosch.ebike.app.TestBackend
import com.bosch.ebike.app.common.AppServices
import com.bosch.ebike.app.common.ble.BleDeviceService
import com.bosch.ebike.app.common.ble.status.ConnectionStatusHolder
import com.bosch.ebike.app.common.communication.coap.CoapRequest
import com.bosch.ebike.app.common.communication.coap.CoapResult
import com.bosch.ebike.app.common.communication.coap.CoapResultHandler
import com.bosch.ebike.app.common.communication.coap.CoapRouter
import com.bosch.ebike.app.common.communication.coap.handlers.VersionInfoProvider
import com.bosch.ebike.app.common.model.AppRig
import com.bosch.ebike.app.common.util.SafeScheduledExecutor16
import com.bosch.ebike.app.common.util.SecureString
import com.bosch.ebike.app.common.util.TokenStore
import com.bosch.ebike.stubs.backend.BackendServer
import com.bosch.ebike.stubs.display.BleDisplay
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The phone around the app under test: Bluetooth on, location permission granted, the backend
 * stand-in as the app's server (the run's one [TestBackend]), and the platform's part of starting
 * the app's BLE service (which Robolectric only records).
 */
class DisplayRig {
    val app: Application = RuntimeEnvironment.getApplication()
    val services: AppServices = AppServices.getInstance()
    val manager: BoschBleCommunicationManager = services.communicationManager
    val states = CopyOnWriteArrayList<ConnectionStatusHolder.ConnectionStatus>()
    /**
     * Built on the first intent for the service and reused after that, so the service is created
     * at most once per rig.
     */
    private var bleService: ServiceController<BleDeviceService>? = null
    /** Actions of the intents the app sent its BLE service. */
    val serviceActions = CopyOnWriteArrayList<String>()

    init {
        TestBackend.connect(app)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        // Every connection state posted from here on is collected into states.
        EventBus.getDefault().register(this)
    }

    @Subscribe
    fun onState(holder: ConnectionStatusHolder) {
        states += holder.connectionStatus
    }

    /** The app's CoAP endpoints, joined as the display module joins them. */
    fun router() = CoapRouter(app, VersionInfoProvider(app), services.userManager, services.restClient, services.eventBus,
        services.databaseHelper, SafeScheduledExecutor16.getSharedExecutor(), services.systemManager, services.locationTracker)

    /** Runs the looper, the app's BLE service and the display until [done] holds. */
    fun runUntil(timeoutMs: Long = 5000, done: () -> Boolean): Boolean = BleDisplay.runUntil(timeoutMs) {
        // Intents are handed to the service before each check, so a condition that depends on the
        // service acting on them can hold within the same wait.
        deliverServiceIntents()
        done()
    }

    private fun deliverServiceIntents() {
        while (true) {
            // Each call takes one recorded intent, and null means none are left. Intents for other
            // services are taken and dropped.
            val intent = shadowOf(app).nextStartedService ?: return
            if (intent.component?.className != BleDeviceService::class.java.name) continue
            // Only the action's last segment is kept, e.g. "CONNECT" or "DISCONNECT", as the tests
            // compare. An intent without an action throws here.
            serviceActions += intent.action!!.substringAfterLast('.')
            val controller = bleService ?: Robolectric.buildService(BleDeviceService::class.java).create().also { bleService = it }
            controller.withIntent(intent).startCommand(0, 1)
        }
    }

    /** Registers an account at the backend and signs the app in with it. */
    fun signIn(email: String = "rider${counter++}@example.com", password: String = "secret-1") {
        // The registration's status code is not checked. A failed registration only shows up as
        // the sign-in wait below timing out.
        post("app/user/registration/public", """{"email":"$email","password":"$password","first_name":"Rita","last_name":"Rider","language":"en","language_confirmed":1,"units":"metric"}""")
        services.userManager.authenticateUser(email, SecureString(password))
        assertTrue("signed in", runUntil(10000) { services.userManager.currentUser?.email == email })
        // The login's sync ends before a test goes on, so none of its late answers overwrites what the test sets.
        assertTrue("the login's background work", runUntil(10000) { AppRig.settled() })
    }

    /** Signs in, connects the app to [display] (certificate path) and waits for its CoAP link. */
    fun connect(display: BleDisplay, signedIn: Boolean = false) {
        if (!signedIn) signIn()
        manager.connect(display.address, router(), "test")
        // Both must hold, because send() and display.coap need the display's CoAP side and not
        // just the manager's link. "$this" puts the seen states and service actions into a timeout
        // message.
        assertTrue("$this", runUntil(15000) { manager.isConnectedTo(display.address) && display.coap != null })
    }

    /** Sends a request through the app's CoAP manager; null when no answer came. */
    fun send(display: BleDisplay, request: CoapRequest, timeoutMs: Long = 5000): CoapResult? {
        val result = CompletableFuture<CoapResult>()
        // This throws when the manager has no CoAP link to that address, so connect first.
        manager.getCoapManager(display.address)!!.sendRequest(request.transport, request.message, object : CoapResultHandler {
            override fun execute(coapResult: CoapResult) {
                result.complete(coapResult)
            }
        })
        // The wait's own result is ignored. A timeout surfaces as the null from getNow.
        runUntil(timeoutMs) { result.isDone }
        return result.getNow(null)
    }

    override fun toString() = "states=$states, service=$serviceActions"

    fun close() {
        manager.disconnect()
        // Runs 200 ms with a condition that never holds, so the disconnect's intents reach the
        // service before it is destroyed.
        runUntil(200) { false }
        bleService?.destroy()
        // The token cache is process-wide. Clearing it makes the next test start signed out.
        TokenStore.clearToken(app)
        TestBackend.clearEventBus()
    }

    companion object {
        /**
         * A getter, so TestBackend.server is read on each use.
         */
        val backend: BackendServer get() = TestBackend.server
        private var counter = 0

        fun post(path: String, json: String): Int {
            val connection = URL(backend.baseUrl() + path).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(json.toByteArray()) }
            // Reading responseCode waits for the answer, and only then is the connection closed.
            return connection.responseCode.also { connection.disconnect() }
        }
    }
}
