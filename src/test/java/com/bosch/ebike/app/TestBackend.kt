package com.bosch.ebike.app

import android.content.Context
import com.bosch.ebike.stubs.backend.BackendServer
import org.greenrobot.eventbus.EventBus
import org.robolectric.shadows.ShadowLooper

/**
 * The backend stand-in, started once per Robolectric sandbox for all its tests (the app keeps its
 * Retrofit instances, with this address, in static fields), and the app's REST address setting
 * pointed at it.
 */
object TestBackend {
    /**
     * Started on first use, then kept for the life of the sandbox, because the object is static
     * there.
     */
    val server: BackendServer by lazy { BackendServer().apply { start() } }

    /** Readies the bus for a test; the app already uses the stand-in ([TestEbikeApplication]). */
    fun connect(context: Context): BackendServer {
        resetMainThreadPoster()
        pointAt(context)
        return server
    }

    /** Sets the app's REST address setting to the stand-in. */
    fun pointAt(context: Context) {
        // commit writes synchronously, so the address is already stored when the app's start reads
        // it.
        context.getSharedPreferences("api_preferences", Context.MODE_PRIVATE).edit()
            .putString("rest_url", server.baseUrl()).commit()
    }

    /**
     * Each test's Application registers new services on the static default EventBus; this drops
     * the previous test's subscribers and sticky events so they do not answer the next test.
     */
    fun clearEventBus() {
        val bus = EventBus.getDefault()
        for (name in listOf("subscriptionsByEventType", "typesBySubscriber", "stickyEvents")) {
            val field = EventBus::class.java.getDeclaredField(name).apply { isAccessible = true }
            (field.get(bus) as MutableMap<*, *>).clear()
        }
        resetMainThreadPoster()
    }

    /**
     * The bus's main-thread poster outlives a test while Robolectric empties the main looper after
     * it: a delivery message dropped there would leave the poster marked busy, and no MAIN
     * subscriber of a later test would get an event. Delivers what is due, then clears that mark.
     */
    fun resetMainThreadPoster() {
        // Runs the main looper first, so deliveries that are due still reach this test's
        // subscribers before anything left over is dropped.
        ShadowLooper.idleMainLooper()
        val poster = mainThreadPoster() ?: return
        // Holds the poster's own lock, so an enqueue from another thread cannot interleave with
        // the drain and the reset.
        synchronized(poster) {
            val queue = poster.javaClass.getDeclaredField("queue").apply { isAccessible = true }.get(poster)
            val poll = queue.javaClass.getDeclaredMethod("poll").apply { isAccessible = true }
            // poll returns null once the queue is empty.
            while (poll.invoke(queue) != null) {
                // drop deliveries left from an earlier test
            }
            // With the busy mark cleared, the next enqueue sends a fresh message to the main
            // looper.
            poster.javaClass.getDeclaredField("handlerActive").apply { isAccessible = true }.setBoolean(poster, false)
        }
    }

    /** True while the bus's main-thread poster has deliveries waiting for the main looper. */
    fun mainThreadDeliveriesPending(): Boolean {
        val poster = mainThreadPoster() ?: return false
        return synchronized(poster) { poster.javaClass.getDeclaredField("handlerActive").apply { isAccessible = true }.getBoolean(poster) }
    }

    /**
     * Null when the default bus has no main-thread poster; both callers then skip their work.
     */
    private fun mainThreadPoster(): Any? =
        EventBus::class.java.getDeclaredField("mainThreadPoster").apply { isAccessible = true }.get(EventBus.getDefault())
}
