package com.bosch.ebike.app

import android.content.Context
import com.bosch.ebike.stubs.backend.BackendServer
import org.greenrobot.eventbus.EventBus

/**
 * The backend stand-in, started once for all tests (the app keeps its Retrofit instances in
 * static fields), and the app's REST address setting pointed at it.
 */
object TestBackend {
    val server: BackendServer by lazy { BackendServer().apply { start() } }

    /** Points the app at the stand-in; call before the first REST call of a test. */
    fun connect(context: Context): BackendServer {
        context.getSharedPreferences("api_preferences", Context.MODE_PRIVATE).edit()
            .putString("rest_url", server.baseUrl()).commit()
        return server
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
    }
}
