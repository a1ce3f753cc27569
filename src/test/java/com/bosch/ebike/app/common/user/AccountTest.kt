package com.bosch.ebike.app.common.user

import android.app.Application
import com.bosch.ebike.app.common.AppServices
import com.bosch.ebike.app.common.model.AppRig
import com.bosch.ebike.app.common.user.events.FetchUserRequestCompletedEvent
import com.bosch.ebike.app.common.user.events.UserSavedEvent
import com.bosch.ebike.app.common.user.events.UserSignedUpEvent
import com.bosch.ebike.app.common.util.SecureString
import com.bosch.ebike.app.common.util.TokenStore
import com.bosch.ebike.stubs.backend.BackendServer
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment

/** The account tests' common frame: no token, the app on the backend stand-in, events recorded. */
abstract class AccountTest {
    protected val context: Application = RuntimeEnvironment.getApplication()
    protected lateinit var server: BackendServer
    protected lateinit var events: AppRig.Events

    @Before
    fun connectApp() {
        // The token is cleared before setUp, so the app starts logged out.
        TokenStore.clearToken(context)
        AppRig.setUp()
        // Taken after setUp, which provides this test's server and event recorder.
        server = AppRig.server
        events = AppRig.events()
    }

    @After
    fun disconnectApp() {
        AppRig.tearDown()
    }
}

/** Signs a new user up and logs in through the app, then waits for the profile sync the login starts. */
fun AppRig.Events.signUpAndLogIn(email: String, password: String) {
    val users = AppServices.getInstance().userManager
    val user = User.UserBuilder().setEmail(email).setFirstName("Ann").setLastName("Rider").setLanguage("en").build()
    // loginUser saves the user; authenticateUser then signs in with the same password.
    users.loginUser(user, SecureString(password))
    await<UserSavedEvent>()
    users.authenticateUser(email, SecureString(password))
    await<UserSignedUpEvent>()
    // The login fetches the profile, and the periodic sync it starts fetches it once more.
    AppRig.await("the profile sync after login") { of<FetchUserRequestCompletedEvent>().size >= 2 }
}
