/*
 * Robolectric tests of how the app's messaging service handles incoming data messages, using the
 * events recorder, server and context from AccountTest. deliver builds the intent the Firebase
 * messaging service receives, adds each pair as an extra and starts EbikeMessagingService on it
 * through onCreate and onStartCommand. Each test then reads what the bus recorded. A
 * profile-changed message sent while signed in must post a UserPushMessage and fetch the profile
 * the server now holds. The other tests check that messages with an unknown type or no type at all
 * post only the generic event, and that nothing syncs while logged out.
 */
package com.bosch.ebike.app.common.push

import android.app.Application
import android.content.Intent
import com.bosch.ebike.app.TestBackend
import com.bosch.ebike.app.common.AppServices
import com.bosch.ebike.app.common.model.AppRig
import com.bosch.ebike.app.common.push.message.PushMessageEvent
import com.bosch.ebike.app.common.push.message.UserPushMessage
import com.bosch.ebike.app.common.user.AccountTest
import com.bosch.ebike.app.common.user.OtherDevice
import com.bosch.ebike.app.common.user.events.FetchUserRequestCompletedEvent
import com.bosch.ebike.app.common.user.signUpAndLogIn
import com.bosch.ebike.app.common.util.TokenStore
import com.bosch.ebike.app.firebase.EbikeMessagingService
import com.bosch.ebike.stubs.backend.BackendServer
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PushMessageTest : AccountTest() {
    private val users get() = AppServices.getInstance().userManager
    /**
     * nanoTime makes each run's address distinct, so a sign-up never meets an account already on
     * the server.
     */
    private val email = "push-${System.nanoTime()}@example.org"

    /** Firebase delivers a data message to the app's messaging service. */
    private fun deliver(vararg data: Pair<String, String>) {
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "backend")
        data.forEach { intent.putExtra(it.first, it.second) }
        // The arguments 0 and 1 are the start flags and the start id passed to onStartCommand.
        Robolectric.buildService(EbikeMessagingService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * This counts every completed fetch since recording began, including those made during
     * signUpAndLogIn.
     */
    private fun profileFetches() = events.all.count { it is FetchUserRequestCompletedEvent }

    @Test
    fun aProfileChangedMessageIsRoutedToUserPushMessageAndSyncsTheProfile() {
        events.signUpAndLogIn(email, "Secret-123")
        // The name changes on the server under another session, so the app's local profile is out
        // of date until it fetches again.
        OtherDevice(server, email, "Secret-123").send("PUT", "app/user", JsonObject().apply { addProperty("first_name", "Annie") })

        deliver("type" to "USER_PROFILE_CHANGED")

        assertEquals("USER_PROFILE_CHANGED", events.await<UserPushMessage>().type)
        AppRig.await("the changed first name") { users.currentUser.firstName == "Annie" }
        // The total includes the fetches from signing up and logging in, not only the one that the
        // message started.
        assertEquals(3, profileFetches())
    }

    @Test
    fun messagesOfUnknownTypeOrWithoutTypeAreDropped() {
        events.signUpAndLogIn(email, "Secret-123")
        // Only events posted after this point, which means only those from the two deliveries, are
        // inspected.
        val before = events.all.size

        deliver("type" to "SOMETHING_NEW")
        deliver("text" to "hello")

        // The filter on ".push." also takes in UserPushMessage. Getting two PushMessageEvents and
        // nothing else therefore shows that neither message was routed on as a user message.
        val posted = events.all.drop(before).filter { it.javaClass.name.contains(".push.") }
        assertEquals(listOf(PushMessageEvent::class.java, PushMessageEvent::class.java), posted.map { it.javaClass })
    }

    @Test
    fun aProfileChangedMessageWhileLoggedOutSyncsNothing() {
        // There is no sign-in here, so this counts the server's profile requests so far as the
        // baseline.
        val profileRequests = server.requests().count { it == "GET app/user" }

        deliver("type" to "USER_PROFILE_CHANGED")

        // The UserPushMessage is still posted while logged out; only the profile sync after it is
        // skipped.
        events.await<UserPushMessage>()
        // Half a second for a profile request that must not come.
        val end = System.currentTimeMillis() + 500
        // AppRig.await serves as the wait here: its condition only turns true once the clock
        // passes end.
        AppRig.await("half a second") { System.currentTimeMillis() > end }
        assertEquals(0, profileFetches())
        // Both sides are checked: no fetch completed on the bus, and the server saw no new profile
        // request.
        assertEquals(profileRequests, server.requests().count { it == "GET app/user" })
    }
}
