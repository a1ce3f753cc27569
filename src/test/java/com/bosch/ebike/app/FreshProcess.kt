package com.bosch.ebike.app

import com.bosch.ebike.app.common.ble.BleManagerProvider
import com.bosch.ebike.app.common.util.SafeScheduledExecutor1
import com.bosch.ebike.app.common.util.SafeScheduledExecutor16
import com.bosch.ebike.app.common.util.SafeScheduledExecutor2
import com.bosch.ebike.app.common.util.SafeScheduledExecutor4
import com.bosch.ebike.app.common.util.SafeScheduledExecutorPool2
import com.bosch.ebike.nyon.api.NyonApiProvider
import com.bosch.ebike.nyon.internal.business.ConnectionManager
import com.bosch.ebike.nyon.internal.business.RegistrationManager
import com.bosch.ebike.nyon.internal.business.bluetooth.BluetoothConnector
import com.bosch.ebike.nyon.internal.business.bluetooth.BluetoothController
import org.greenrobot.eventbus.EventBus
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import java.util.concurrent.RunnableScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Robolectric creates the Application anew for each test in one process, where the app's
 * process-wide singletons would still hold the previous test's objects. Before each Application
 * is created, this drops those that the start sets once: the Nyon API (its contracts may be set
 * only once), the BLE connection-state monitor (bound to the first services it was given), the Nyon
 * framework's Bluetooth singletons (the adapter, link state and listeners of the previous test) and
 * the default EventBus's subscribers. The app's shared executors live as long as the process too: a
 * task an earlier test left there (a poller that schedules itself again, a request still running)
 * would run into this test, so delayed tasks are cancelled and the others waited for (at most 20 s).
 */
class FreshProcess : TestEnvironmentLifecyclePlugin {
    /**
     * This runs before each test's Application is created, so every singleton below is empty when
     * the start sets it again. The executors settle first, so a task still running cannot set a
     * singleton again after it is cleared.
     */
    override fun onSetupApplicationState() {
        settleSharedExecutors()
        NyonApiProvider::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        BleManagerProvider::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Each of these keeps its singleton in a static field named "instance". If that field is
        // renamed, getDeclaredField throws and every test fails at setup.
        for (nyon in listOf(BluetoothConnector::class.java, BluetoothController::class.java, ConnectionManager::class.java, RegistrationManager::class.java)) {
            nyon.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        // Read, not created here: the main looper does not exist yet, and a bus created now would
        // deliver MAIN subscribers on the posting thread for the rest of the run.
        val bus = EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }
            .get(null) as EventBus? ?: return
        // These three maps hold every registration and sticky event. Clearing them in place keeps
        // the one bus instance that was created earlier.
        for (name in listOf("subscriptionsByEventType", "typesBySubscriber", "stickyEvents")) {
            (EventBus::class.java.getDeclaredField(name).apply { isAccessible = true }.get(bus) as MutableMap<*, *>).clear()
        }
    }

    /**
     * Delayed tasks are cancelled, because a poller that schedules itself again would keep the
     * queue from ever emptying. Tasks that are due or already running are left to finish.
     */
    private fun settleSharedExecutors() {
        val executors = listOf(SafeScheduledExecutor1.getSharedExecutor(), SafeScheduledExecutor2.getSharedExecutor(),
            SafeScheduledExecutor4.getSharedExecutor(), SafeScheduledExecutor16.getSharedExecutor(),
            SafeScheduledExecutorPool2.getSharedExecutor()).map { it as ScheduledThreadPoolExecutor }
        // The 20 s limit gives up quietly: on timeout the method returns without failing, and any
        // remaining tasks stay in the executors.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
        while (System.nanoTime() < deadline) {
            for (executor in executors) {
                // Only tasks whose delay is above 0 are cancelled, so work that is already due
                // still runs. cancel(false) never interrupts a task that is running.
                executor.queue.map { it as RunnableScheduledFuture<*> }.filter { it.getDelay(TimeUnit.NANOSECONDS) > 0 }.forEach { it.cancel(false) }
                // purge removes the cancelled entries from the queue; without it the emptiness
                // check below could never pass.
                executor.purge()
            }
            // Both the active count and the queue must be clear, because a running task may still
            // enqueue another.
            if (executors.all { it.activeCount == 0 && it.queue.isEmpty() }) return
            Thread.sleep(10)
        }
    }
}
