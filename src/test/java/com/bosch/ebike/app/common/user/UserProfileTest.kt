/*
 * Robolectric tests of UserManager against the stub backend, using the events, server and context
 * that AccountTest provides. Before each test, a fresh address (System.nanoTime makes it unique)
 * signs up and logs in. Each test then drives a profile update, a password change, a sync or a
 * restart. It awaits the event the manager posts and compares the backend's stored user with the
 * manager's current user.
 */
package com.bosch.ebike.app.common.user

import android.app.Application
import com.bosch.ebike.app.TestBackend
import com.bosch.ebike.app.common.AppServices
import com.bosch.ebike.app.common.SyncType
import com.bosch.ebike.app.common.model.AppRig
import com.bosch.ebike.app.common.rest.AccessToken
import com.bosch.ebike.app.common.rest.ErrorCode
import com.bosch.ebike.app.common.user.events.FetchUserRequestCompletedEvent
import com.bosch.ebike.app.common.user.events.UpdatePasswordCompletedEvent
import com.bosch.ebike.app.common.user.events.UpdatePasswordFailedEvent
import com.bosch.ebike.app.common.user.events.UserLoginCompletedEvent
import com.bosch.ebike.app.common.user.events.UserUpdateCompletedEvent
import com.bosch.ebike.app.common.util.SecureString
import com.bosch.ebike.app.common.util.TokenStore
import com.bosch.ebike.stubs.backend.BackendServer
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UserProfileTest : AccountTest() {
    /**
     * A getter, so that after the restart test rebuilds the services it returns the new manager
     * (asserted below).
     */
    private val users get() = AppServices.getInstance().userManager
    private val email = "profile-${System.nanoTime()}@example.org"

    @Before
    fun logIn() {
        events.signUpAndLogIn(email, "Secret-123")
    }

    /**
     * Counts every logged PUT app/user request, so a test can compare the count before and after a
     * call.
     */
    private fun putCount() = server.requests().count { it == "PUT app/user" }

    @Test
    fun profileUpdateIsSentAndTheStoredUserFollows() {
        // The profile update goes through handleAuthError with a user built from the current one
        // plus the changes.
        users.handleAuthError(User.UserBuilder(users.currentUser).setFirstName("Anna").setHeight(172.0).build())

        events.await<UserUpdateCompletedEvent>()
        val profile = server.user(email).profile()
        assertEquals("Anna", profile.get("first_name").asString)
        assertEquals(172.0, profile.get("height").asDouble, 0.0)
        assertEquals("Anna", users.currentUser.firstName)
        assertEquals(172.0, users.currentUser.height!!, 0.0)
    }

    @Test
    fun anUnchangedProfileIsNotSent() {
        val puts = putCount()

        users.handleAuthError(users.currentUser)

        events.await<UserUpdateCompletedEvent>()
        // The completed event still arrives, but no further PUT app/user was sent.
        assertEquals(puts, putCount())
    }

    @Test
    fun changePasswordSetsTheNewOneAndKeepsTheSession() {
        // As the profile screen calls it: current password, then the new one.
        users.changePassword(users.currentUser, SecureString("Secret-123"), SecureString("Better-456"))

        events.await<UpdatePasswordCompletedEvent>()
        assertEquals("Better-456", server.user(email).password())
        // The session token stays VALIDATED after the change, so the user stays logged in.
        assertEquals(AccessToken.State.VALIDATED, TokenStore.getToken(context).state)
    }

    @Test
    fun changePasswordWithAWrongCurrentPasswordFails() {
        users.changePassword(users.currentUser, SecureString("not-mine"), SecureString("Better-456"))

        assertEquals(ErrorCode.INCORRECT_PASSWORD, events.await<UpdatePasswordFailedEvent>().errorCode)
        // On failure the backend keeps the old password.
        assertEquals("Secret-123", server.user(email).password())
    }

    @Test
    fun changePasswordReportsAFailedLoginWithTheNewPassword() {
        val from = server.requests().size
        users.changePassword(users.currentUser, SecureString("Secret-123"), SecureString("Better-456"))
        // The backend stops serving this app version right after the change, before the app logs in again.
        var changed = false
        // Spins until the password PUT shows up among requests since from, then blocks the app
        // version before the app's login with the new password.
        while (!changed) {
            synchronized(server) {
                changed = "PUT app/user/password" in AppRig.requestsSince(from)
                if (changed) server.setAppVersionBlocked(true)
            }
        }
        try {
            assertEquals(ErrorCode.APP_VERSION_BLOCKED, events.await<UpdatePasswordFailedEvent>().errorCode)
            assertEquals("Better-456", server.user(email).password())
        } finally {
            server.setAppVersionBlocked(false)
        }
    }

    @Test
    fun profileSyncFetchesWhatAnotherDeviceChanged() {
        // The change is made on the backend by another client, so only a fetch can bring it into
        // the app.
        OtherDevice(server, email, "Secret-123").send("PUT", "app/user", JsonObject().apply { addProperty("first_name", "Annie") })

        users.performSync(SyncType.USER_PROFILE)

        AppRig.await("the changed first name") { users.currentUser.firstName == "Annie" }
        // Three fetch-completed events must have been posted in this test's event log.
        assertEquals(3, events.all.count { it is FetchUserRequestCompletedEvent })
    }

    @Test
    fun theStoredUserAndSessionSurviveARestart() {
        val before = users.currentUser
        val oldManager = users

        // A new process: no in-memory token, services built again on the same database.
        TestBackend.clearEventBus()
        // Sets TokenStore's static cachedToken to null by reflection, so the token must come from
        // storage as after a real restart.
        TokenStore::class.java.getDeclaredField("cachedToken").apply { isAccessible = true }.set(null, null)
        AppServices.getInstance().initialize(context, "ebike-android", false)

        // A new event log is started after the bus is cleared, so only events from the rebuilt
        // services are awaited.
        val restarted = AppRig.events()
        // As the launch screen does after a start: the stored user is handed out again.
        users.refreshUser()

        assertEquals(before, restarted.await<UserLoginCompletedEvent>().user)
        assertNotSame(oldManager, users)
        assertEquals(before, users.currentUser)
        // The stored session alone counts as logged in after the rebuild.
        assertTrue(UserManager.isLoggedIn(context))
    }
}
