package com.bosch.ebike.app.common.model

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.bosch.ebike.app.TestBackend
import com.bosch.ebike.app.common.AppServices
import com.bosch.ebike.app.common.locations.TrackingService
import com.bosch.ebike.app.common.user.User
import com.bosch.ebike.app.common.user.UserManager
import com.bosch.ebike.app.common.user.events.LogoutRequest
import com.bosch.ebike.app.common.user.events.UserRequest
import com.bosch.ebike.app.common.user.events.UserSavedEvent
import com.bosch.ebike.app.common.user.events.UserSignedUpEvent
import com.bosch.ebike.app.common.util.SafeScheduledExecutor1
import com.bosch.ebike.app.common.util.SafeScheduledExecutor16
import com.bosch.ebike.app.common.util.SafeScheduledExecutor2
import com.bosch.ebike.app.common.util.SafeScheduledExecutor4
import com.bosch.ebike.app.common.util.SecureString
import com.bosch.ebike.app.common.util.TokenStore
import com.bosch.ebike.stubs.backend.BackendServer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Delayed
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** Shared steps of the service tests: the app as the Application started it, and bounded waits. */
object AppRig {
    private val counter = AtomicInteger()

    val context: Context get() = RuntimeEnvironment.getApplication()
    val services: AppServices get() = AppServices.getInstance()
    val server: BackendServer get() = TestBackend.server

    /** Points the app at the backend stand-in; call from @Before. */
    fun setUp() {
        TestBackend.connect(context)
    }

    /** Logs the user out of the process-wide token cache and drops this test's subscribers. */
    fun tearDown() {
        TokenStore.clearToken(context)
        TestBackend.clearEventBus()
    }

    /** Android creates the app's tracking service when the app binds it and hands its binder back. */
    fun trackingServiceOnBind() {
        // The service is created now, and its binder is what a bind by the app hands back.
        val service = Robolectric.buildService(TrackingService::class.java).create().get()
        shadowOf(context as Application).setComponentNameAndServiceForBindService(
            ComponentName(context, TrackingService::class.java), service.onBind(Intent()))
    }

    /**
     * True when the app's shared background executor runs nothing and has nothing due, nor do the
     * executors its HTTP calls run on (a call in flight hands its answer to the background executor),
     * and no event they posted waits for the main thread (its subscribers may start more work).
     */
    fun settled(): Boolean = listOf(SafeScheduledExecutor16.getSharedExecutor(), SafeScheduledExecutor1.getSharedExecutor(),
        SafeScheduledExecutor2.getSharedExecutor(), SafeScheduledExecutor4.getSharedExecutor()).all { executor ->
        executor as ScheduledThreadPoolExecutor
        // Only due tasks count, so work scheduled for later does not keep a wait from ending. The
        // casts throw if a shared executor is not a ScheduledThreadPoolExecutor.
        executor.activeCount == 0 && executor.queue.none { (it as Delayed).getDelay(TimeUnit.NANOSECONDS) <= 0 }
    } && !TestBackend.mainThreadDeliveriesPending()

    /** Runs the main looper until [done] holds; fails after [timeoutMs]. */
    fun await(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
        // Milliseconds to nanoseconds: the 10_000 ms default becomes 10_000_000_000 ns.
        val deadline = System.nanoTime() + timeoutMs * 1_000_000
        while (true) {
            // Main-thread deliveries run before each check. done() is tried before the deadline
            // test, so a condition met at the last pass still counts.
            ShadowLooper.idleMainLooper()
            if (done()) return
            if (System.nanoTime() > deadline) throw AssertionError("Timed out waiting for $what; last requests ${server.requests().takeLast(12)}")
            // The 10 ms pause gives background threads room to progress between checks.
            Thread.sleep(10)
        }
    }

    /** Every event posted on the app's bus from now on. */
    class Events {
        /**
         * A copy-on-write list, because EventBus's default mode calls onEvent on whichever thread
         * posts.
         */
        val all = CopyOnWriteArrayList<Any>()

        @Subscribe
        fun onEvent(event: Any) {
            all += event
        }

        inline fun <reified T> of(): List<T> = all.filterIsInstance<T>()

        /** The first [T] posted, waited for; fails after [timeoutMs]. */
        inline fun <reified T> await(timeoutMs: Long = 10_000): T {
            AppRig.await("a ${T::class.java.simpleName}", timeoutMs) { all.any { it is T } }
            return of<T>().first()
        }
    }

    /**
     * Registers on the default bus, and the caller must unregister it, as signIn does in its
     * finally block.
     */
    fun events(): Events = Events().also { EventBus.getDefault().register(it) }

    /** Waits until every one of [expected] was asked of the backend after the snapshot [from]. */
    fun awaitRequests(from: Int, expected: Collection<String>, timeoutMs: Long = 10_000) {
        try {
            await("requests", timeoutMs) { requestsSince(from).containsAll(expected) }
        } catch (e: AssertionError) {
            // The timeout error is replaced with the expected requests still missing and all the
            // requests seen since [from].
            throw AssertionError("Missing ${expected - requestsSince(from).toSet()}; got ${requestsSince(from)}")
        }
    }

    /** New requests since a [server] requests() snapshot of size [from]. */
    fun requestsSince(from: Int): List<String> = server.requests().drop(from)

    /**
     * nanoTime plus a counter keep emails distinct even when two calls read the same clock value.
     */
    fun uniqueEmail(): String = "rider${System.nanoTime()}-${counter.incrementAndGet()}@example.com"

    /** Signs up and logs in through the app's UserManager against the backend stand-in. */
    fun signIn(email: String = uniqueEmail(), password: String = "Pedal-2024"): User {
        val users = services.userManager
        val events = events()
        try {
            val user = User.UserBuilder().setEmail(email).setFirstName("Ada").setLastName("Rider")
                .setLanguage("en").setLanguageConfirmed(1).build()
            users.loginUser(user, SecureString(password))
            // Waits for either outcome, where a UserRequest marks a refused sign-up.
            await("sign-up") { events.of<UserSavedEvent>().isNotEmpty() || events.of<UserRequest>().isNotEmpty() }
            check(events.of<UserRequest>().isEmpty()) { "sign-up refused" }
            users.authenticateUser(email, SecureString(password))
            // A LogoutRequest marks a refused login.
            await("login") { events.of<UserSignedUpEvent>().isNotEmpty() || events.of<LogoutRequest>().isNotEmpty() }
            check(events.of<LogoutRequest>().isEmpty()) { "login refused" }
            check(UserManager.isLoggedIn(context))
            // The login's sync ends before a test goes on, so none of its late answers overwrites what the test sets.
            await("the login's background work") { settled() }
            return users.currentUser
        } finally {
            // Unregistered even on failure, so the collector does not linger into later tests.
            EventBus.getDefault().unregister(events)
        }
    }
}
