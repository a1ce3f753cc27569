package com.bosch.ebike.app.nyon

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import com.bosch.ebike.app.common.SyncType
import com.bosch.ebike.app.common.locations.geocoding.LocationDataList
import com.bosch.ebike.app.common.locations.geocoding.PlaceList
import com.bosch.ebike.app.common.model.AppRig
import com.bosch.ebike.app.common.rest.dto.SystemSetDTO
import com.bosch.ebike.app.common.system.event.ObjectFlagsEvent
import com.bosch.ebike.app.common.system.event.ResetEvent
import com.bosch.ebike.app.common.user.User
import com.bosch.ebike.app.ui.UiRig
import com.bosch.ebike.nyon.internal.business.bluetooth.BluetoothService
import com.bosch.ebike.stubs.display.NyonDisplay
import com.bosch.ebike.stubs.display.RfcommServers
import com.google.gson.Gson
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration
import java.util.concurrent.CompletableFuture

/**
 * The phone around the Nyon module: Bluetooth on and allowed, and the platform's part of running
 * the app's Bluetooth service, which Robolectric only records.
 */
object NyonRig {
    private var service: ServiceController<BluetoothService>? = null
    /**
     * Every display made in a test, closed in tearDown.
     */
    private val displays = mutableListOf<NyonDisplay>()

    fun setUp() {
        AppRig.setUp()
        // Servers left listening by an earlier test must not be seen by this one.
        RfcommServers.listening.clear()
        // Frames only as the clock moves: My eBike's status icon blinks for as long as a display connects.
        ShadowChoreographer.setPaused(true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(AppRig.context as Application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    fun tearDown() {
        // Destroyed first: the app's service and its proxy thread lock each other when the display leaves meanwhile.
        service?.destroy()
        service = null
        // The app's own links to a display end within the test: one still waiting for its handshake
        // would set the Bluetooth link state of the next test's app (its device to none).
        Thread.getAllStackTraces().keys.filter { "-ConnectThread-" in it.name }.forEach { it.join(10_000) }
        // Displays are closed only after the app's own links have ended.
        displays.forEach { it.close() }
        displays.clear()
        AppRig.tearDown()
    }

    /**
     * A display with the 4-digit [id] in its name, whose system set reports its encoded serial,
     * [version] as its software and a drive unit.
     */
    fun display(id: String = "4711", version: String = "1.8.0", name: String = "Bosch Nyon $id"): NyonDisplay {
        // Each digit gets a leading zero: "4711" gives "04070101".
        val encoded = id.map { "0$it" }.joinToString("")
        val systemSet = """{"bui":{"serial_number":"$encoded","bui_name":"$name","device_name":"$name",
            "type_part_number":"1270020906","application_version":"$version","kss_version":"$version"},
            "drive_unit":{"serial_number":"DU-$id","type":1,"application_parameter_id":"AP-1","type_part_number":"0275007042",
            "max_speed_for_udam":25,"max_assist_factor":300,"software_version":"3.1.0"}}"""
        // The low two bytes of the id's hash end the address. "4711".hashCode() is 1603555
        // (0x1877E3), which gives C0:FF:EE:00:77:E3. Distinct ids usually differ, but not always.
        val h = id.hashCode()
        return NyonDisplay(id, name, "C0:FF:EE:00:%02X:%02X".format((h shr 8) and 255, h and 255), systemSet)
            .also { displays += it }
    }

    /**
     * Signs in; [display] registered with the backend earlier (its system set), and [elsewhere] did
     * what else the backend knows; the app syncs it as its selected device.
     */
    fun signedInWith(display: NyonDisplay, elsewhere: () -> Unit = {}): User {
        val events = AppRig.events()
        val user = AppRig.signIn()
        // The login's syncs of devices, bikes, routes and places are over before the backend learns of the display.
        await("the login's syncs") {
            // Each type must have been posted at least once since the recorder was made.
            listOf(ResetEvent::class, ObjectFlagsEvent::class, LocationDataList::class, PlaceList::class).all { type -> events.all.any { type.isInstance(it) } }
        }
        // The recorder is only needed for the login's syncs.
        EventBus.getDefault().unregister(events)
        val services = AppRig.services
        assertTrue(services.restClient.appService.postSystemSet(true, Gson().fromJson(display.systemSet, SystemSetDTO::class.java))
            .execute().isSuccessful)
        elsewhere()
        services.settingsStore.performSync(SyncType.SYSTEM)
        // A null device, or a device of another kind, keeps the wait going.
        await("the synced display") { (services.systemManager.selectedDevice as? NyonDevice)?.title == display.name }
        return user
    }

    /** Runs the main looper (its clock in small steps), and starts and stops the app's Bluetooth service as asked, until [done] holds. */
    fun await(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) = AppRig.await(what, timeoutMs) {
        runService()
        // 5 ms per round, so timed work runs close to its schedule.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
        done()
    }

    /** The app's answers to requests sent at once, waited for. */
    fun <T> answers(vararg sent: CompletableFuture<T>): List<T> {
        // Waiting through await keeps the looper and the service running, which the answers need.
        // get() then returns without blocking, with results in the order of the arguments.
        await("the app's answers") { sent.all { it.isDone } }
        return sent.map { it.get() }
    }

    /** Waits until the visible texts of [activity] contain [text]. */
    fun awaitText(activity: Activity, text: String) =
        await("\"$text\" on ${activity.javaClass.simpleName}") { UiRig.texts(activity.window.decorView).any { it.contains(text) } }

    private fun runService() {
        val app = shadowOf(AppRig.context as Application)
        while (true) {
            // Stops are handled before starts, so a stop and a start in one round leave a new
            // service, not the destroyed one.
            val stop = app.nextStoppedService ?: break
            if (stop.component?.className == BluetoothService::class.java.name) {
                service?.destroy()
                service = null
            }
        }
        while (true) {
            val start = app.nextStartedService ?: break
            if (start.component?.className == BluetoothService::class.java.name) {
                // A running service is reused, so a second start only delivers another command to
                // it.
                val controller = service ?: Robolectric.buildService(BluetoothService::class.java).create().also { service = it }
                controller.withIntent(start).startCommand(0, 1)
            }
        }
    }

    /**
     * The display connects to the app's Bluetooth server, once the app runs it and its background
     * work (the sync after a login) is done: settings stored while a display is connected go to it
     * on a link of their own, which makes the app drop what it sends while that link is opened.
     */
    fun connect(display: NyonDisplay) {
        // Both must hold, or the display's link would open while the app still sends stored
        // settings on a link of their own.
        await("the app's Bluetooth server, background work done") { service != null && AppRig.settled() }
        assertTrue("${display.name} refused", display.connect())
    }
}
