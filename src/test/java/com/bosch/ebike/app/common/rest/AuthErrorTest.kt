/*
 * Robolectric tests of how the user manager responds when the server refuses its token, using
 * AccountTest's events, server and context. In the first test, the account is deleted from another
 * device and a profile sync is run. The test then waits for InvalidAuthTokenEvent and then
 * DeleteUserCompletedEvent, and checks that the token and login state are gone and the firmware
 * manager is not blocked. In the second test, a locally built user is logged in, handleAuthError
 * is called with a changed name, and the test checks that the server still holds the old name.
 */
package com.bosch.ebike.app.common.rest

import android.app.Application
import com.bosch.ebike.app.TestBackend
import com.bosch.ebike.app.common.AppServices
import com.bosch.ebike.app.common.SyncType
import com.bosch.ebike.app.common.rest.event.InvalidAuthTokenEvent
import com.bosch.ebike.app.common.user.AccountTest
import com.bosch.ebike.app.common.user.OtherDevice
import com.bosch.ebike.app.common.user.User
import com.bosch.ebike.app.common.user.UserManager
import com.bosch.ebike.app.common.user.events.DeleteUserCompletedEvent
import com.bosch.ebike.app.common.user.events.UserSavedEvent
import com.bosch.ebike.app.common.user.events.UserUpdateRequestFailedEvent
import com.bosch.ebike.app.common.user.signUpAndLogIn
import com.bosch.ebike.app.common.util.SecureString
import com.bosch.ebike.app.common.util.TokenStore
import com.bosch.ebike.stubs.backend.BackendServer
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AuthErrorTest : AccountTest() {
    private val users get() = AppServices.getInstance().userManager
    private val email = "auth-${System.nanoTime()}@example.org"

    @Test
    fun anInvalidTokenAnswerEndsTheSession() {
        events.signUpAndLogIn(email, "Secret-123")
        // The account is deleted on another device, which ends every session of it at the server.
        OtherDevice(server, email, "Secret-123").send("DELETE", "app/user", JsonObject().apply { addProperty("password", "Secret-123") })

        // The profile sync is the request that meets the refused token.
        users.performSync(SyncType.USER_PROFILE)

        // The awaits follow the order the session ends in: the token is refused first, then the
        // local user is removed.
        events.await<InvalidAuthTokenEvent>()
        events.await<DeleteUserCompletedEvent>()
        assertNull(TokenStore.getToken(context))
        assertFalse(UserManager.isLoggedIn(context))
        // Ending the session leaves firmware updates unblocked.
        assertFalse(AppServices.getInstance().firmwareManager.blocked)
    }

    @Test
    fun theUnvalidatedTokenOfASignUpIsNotSentSoTheServerRefusesTheUpdate() {
        val user = User.UserBuilder().setEmail(email).setFirstName("Ann").setLanguage("en").setLanguageConfirmed(1).build()
        // The user is built locally and logged in without signing up, and UserSavedEvent shows
        // that it was stored on the device.
        users.loginUser(user, SecureString("Secret-123"))
        events.await<UserSavedEvent>()

        // The copy differs from the current user only in its first name.
        users.handleAuthError(User.UserBuilder(users.currentUser).setFirstName("Anna").build())

        events.await<UserUpdateRequestFailedEvent>()
        // The server's first name is still "Ann", so the update did not get through.
        assertEquals("Ann", server.user(email).profile().get("first_name").asString)
    }
}
