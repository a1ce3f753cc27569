/*
 * Drives the app's user manager against the backend server through sign-up, login, push
 * registration, logout, account deletion and two failed logins. Each test checks the account at
 * the server, the stored token and the events the app posts. The base class clears the token and
 * sets up the app before each test. signUp and logIn build on each other, so logIn always signs up
 * first. The steps are asynchronous, so each test waits for an event or a condition before
 * asserting.
 */
package com.bosch.ebike.app.common.user

import android.app.Application
import android.content.Intent
import com.bosch.ebike.app.TestBackend
import com.bosch.ebike.app.common.AppServices
import com.bosch.ebike.app.common.model.AppRig
import com.bosch.ebike.app.common.rest.AccessToken
import com.bosch.ebike.app.common.rest.ErrorCode
import com.bosch.ebike.app.common.user.events.FetchUserRequestCompletedEvent
import com.bosch.ebike.app.common.user.events.LogoutRequest
import com.bosch.ebike.app.common.user.events.UserDeletedEvent
import com.bosch.ebike.app.common.user.events.UserSavedEvent
import com.bosch.ebike.app.common.user.events.UserSignedUpEvent
import com.bosch.ebike.app.common.util.PreferenceStorage
import com.bosch.ebike.app.common.util.SecureString
import com.bosch.ebike.app.common.util.TokenStore
import com.bosch.ebike.app.firebase.EbikeMessagingService
import com.bosch.ebike.app.firebase.EbikePushIdRegistrationService
import com.bosch.ebike.stubs.backend.BackendServer
import com.google.gson.JsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UserAccountTest : AccountTest() {
    private val users get() = AppServices.getInstance().userManager
    /**
     * nanoTime gives each test instance its own address, so accounts left on the server by other
     * tests cannot clash.
     */
    private val email = "rider-${System.nanoTime()}@example.org"

    /**
     * Registers the account and waits for the user to be saved; the token stays unvalidated until
     * authenticateUser runs, as the first test asserts.
     */
    private fun signUp(password: String) {
        val user = User.UserBuilder().setEmail(email).setFirstName("Ann").setLastName("Rider")
            .setLanguage("en").setLanguageConfirmed(1).build()
        users.loginUser(user, SecureString(password))
        events.await<UserSavedEvent>()
    }

    /**
     * Returns only once the login and both profile fetches are done, so later steps do not race
     * the sync.
     */
    private fun logIn(password: String) {
        signUp(password)
        users.authenticateUser(email, SecureString(password))
        events.await<UserSignedUpEvent>()
        // The login fetches the profile, and the periodic sync it starts fetches it once more.
        AppRig.await("the profile sync after login") { events.of<FetchUserRequestCompletedEvent>().size >= 2 }
    }

    /** Firebase hands the app a new messaging token; the service it starts subscribes it. */
    private fun receivePushToken(token: String) {
        val tokenIntent = Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token)
        // Robolectric records started services without running them, so the test checks which
        // service the messaging service started and then builds and runs that one itself with the
        // recorded intent.
        Robolectric.buildService(EbikeMessagingService::class.java, tokenIntent).create().startCommand(0, 1)
        val started = shadowOf(context).nextStartedService
        assertEquals(EbikePushIdRegistrationService::class.java.name, started.component!!.className)
        Robolectric.buildService(EbikePushIdRegistrationService::class.java, started).create().startCommand(0, 1)
    }

    @Test
    fun signUpRegistersTheAccountAndStoresTheUserWithAnUnvalidatedToken() {
        signUp("Secret-123")

        val account = server.user(email)
        assertNotNull(account)
        assertEquals("Ann", account.profile().get("first_name").asString)
        val stored = users.currentUser
        assertEquals(account.userId(), stored.userId)
        assertEquals(email, stored.email)
        assertEquals(AccessToken.State.NOT_VALIDATED, TokenStore.getToken(context).state)
        // A signed-up user whose token is still unvalidated does not count as logged in.
        assertFalse(UserManager.isLoggedIn(context))
    }

    @Test
    fun logInFetchesTokenAndProfileAndANewPushTokenIsSubscribed() {
        signUp("Secret-123")
        // The profile is changed on the web before this phone logs in.
        OtherDevice(server, email, "Secret-123").send("PUT", "app/user", JsonObject().apply { addProperty("last_name", "Rydberg") })

        users.authenticateUser(email, SecureString("Secret-123"))

        events.await<UserSignedUpEvent>()
        val account = server.user(email)
        assertTrue(UserManager.isLoggedIn(context))
        assertEquals(AccessToken.State.VALIDATED, TokenStore.getToken(context).state)
        assertEquals(account.userId(), users.currentUser.userId)
        // The last name set from the other device before login shows that the login fetched the
        // profile from the server.
        assertEquals("Rydberg", users.currentUser.lastName)

        receivePushToken("fcm-7d41")

        AppRig.await("the push registration") { PreferenceStorage.isPushRegistered(context) }
        // single fails if the server lists no subscriber or more than one.
        val subscriber = account.subscribers().single()
        assertEquals("fcm-7d41", subscriber.get("messaging_service_token").asString)
        assertEquals("ANDROID", subscriber.get("platform").asString)
    }

    @Test
    fun logOutEndsThePushSubscriptionRevokesTheTokenAndClearsTheLocalUser() {
        logIn("Secret-123")
        receivePushToken("fcm-9e02")
        AppRig.await("the push registration") { PreferenceStorage.isPushRegistered(context) }
        // Read before logout, which clears the stored token.
        val token = TokenStore.getToken(context).token

        users.logoutAsync()

        // This logout posts a UserDeletedEvent whose isLoggedOut is false.
        assertFalse(events.await<UserDeletedEvent>().isLoggedOut)
        assertNull(TokenStore.getToken(context))
        assertNull(users.currentUser)
        val account = server.user(email)
        assertTrue(account.subscribers().isEmpty())
        // The old token is sent with an arbitrary mobile id, and the server must refuse it with
        // 403.
        val withOldToken = Request.Builder().url(server.baseUrl() + "app/user").header("X-Authorization", "$token:x").build()
        assertEquals(403, OkHttpClient().newCall(withOldToken).execute().use { it.code() })
    }

    @Test
    fun deleteAccountRemovesItAtTheServerAndLocally() {
        logIn("Secret-123")

        // Passing the password deletes the account, as the assertions below show.
        users.logout(SecureString("Secret-123"))

        events.await<UserDeletedEvent>()
        assertNull(server.user(email))
        assertNull(users.currentUser)
        assertFalse(UserManager.isLoggedIn(context))
    }

    @Test
    fun aWrongPasswordEndsInLogoutRequestWithIncorrectPassword() {
        signUp("Secret-123")

        users.authenticateUser(email, SecureString("wrong"))

        assertEquals(ErrorCode.INCORRECT_PASSWORD, events.await<LogoutRequest>().errorCode)
        assertFalse(UserManager.isLoggedIn(context))
        // No UserSignedUpEvent means the failed attempt never reached the logged-in state.
        assertTrue(events.of<UserSignedUpEvent>().isEmpty())
    }

    @Test
    fun logInWithoutNetworkEndsInLogoutRequestWithNetworkError() {
        signUp("Secret-123")
        server.stop()
        try {
            users.authenticateUser(email, SecureString("Secret-123"))

            assertEquals(ErrorCode.NETWORK_ERROR, events.await<LogoutRequest>().errorCode)
        } finally {
            // Restarted in finally so that a failed assertion still leaves the server running for
            // tearDown and for the checks below.
            server.start()
        }
        assertFalse(UserManager.isLoggedIn(context))
        assertTrue(events.of<UserSignedUpEvent>().isEmpty())
    }
}
