package com.bosch.ebike.app.common.user

import com.bosch.ebike.app.TestBackend
import com.bosch.ebike.app.common.AppServices
import com.bosch.ebike.app.common.user.events.FetchUserRequestCompletedEvent
import com.bosch.ebike.app.common.user.events.UserSavedEvent
import com.bosch.ebike.app.common.user.events.UserSignedUpEvent
import com.bosch.ebike.app.common.util.SecureString
import com.bosch.ebike.stubs.backend.BackendServer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.greenrobot.eventbus.Subscribe
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.CopyOnWriteArrayList

/** Runs the main looper and polls until the condition holds or the timeout passes. */
fun runUntil(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        ShadowLooper.idleMainLooper()
        if (condition()) return true
        if (System.currentTimeMillis() > end) return false
        Thread.sleep(10)
    }
}

/** Records every event posted on the app's event bus while open. */
class AppEvents : AutoCloseable {
    val all = CopyOnWriteArrayList<Any>()

    init {
        TestBackend.resetMainThreadPoster()
        AppServices.getInstance().eventBus.register(this)
    }

    @Subscribe
    fun onEvent(event: Any) {
        all += event
    }

    inline fun <reified T> await(timeoutMs: Long = 10_000): T {
        runUntil(timeoutMs) { all.any { it is T } }
        return all.filterIsInstance<T>().firstOrNull()
            ?: throw AssertionError("No ${T::class.java.simpleName} posted; events: $all")
    }

    inline fun <reified T> none(): Boolean = all.none { it is T }

    override fun close() {
        AppServices.getInstance().eventBus.unregister(this)
    }
}

/** Signs a new user up and logs in through the app, then waits for the profile sync the login starts. */
fun AppEvents.signUpAndLogIn(email: String, password: String) {
    val users = AppServices.getInstance().userManager
    val user = User.UserBuilder().setEmail(email).setFirstName("Ann").setLastName("Rider").setLanguage("en").build()
    users.loginUser(user, SecureString(password))
    await<UserSavedEvent>()
    users.authenticateUser(email, SecureString(password))
    await<UserSignedUpEvent>()
    // The login fetches the profile, and the periodic sync it starts fetches it once more.
    check(runUntil { all.count { it is FetchUserRequestCompletedEvent } >= 2 }) { "No profile sync after login: $all" }
}

/** Another device of the same user (the web portal, a second phone) talking to the backend directly. */
class OtherDevice(private val server: BackendServer, email: String, password: String) {
    private val http = OkHttpClient()
    private val token: String

    init {
        val login = JsonObject().apply {
            addProperty("username", email)
            addProperty("password", password)
            addProperty("mobile_id", "other-device")
        }
        val answer = http.newCall(request("POST", "app/token/public", login).build()).execute()
        token = JsonParser.parseString(answer.body()!!.string()).asJsonObject.get("token_value").asString
    }

    /** Sends one authorised request; returns the HTTP status. */
    fun send(method: String, path: String, body: JsonObject): Int {
        val call = request(method, path, body).header("X-Authorization", "$token:other-device").build()
        return http.newCall(call).execute().use { it.code() }
    }

    private fun request(method: String, path: String, body: JsonObject) = Request.Builder()
        .url(server.baseUrl() + path)
        .method(method, RequestBody.create(MediaType.parse("application/json"), body.toString()))
}
