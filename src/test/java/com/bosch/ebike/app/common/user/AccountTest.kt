package com.bosch.ebike.app.common.user

import android.app.Application
import com.bosch.ebike.app.TestBackend
import com.bosch.ebike.app.common.util.TokenStore
import com.bosch.ebike.stubs.backend.BackendServer
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment

/** The account tests' common frame: no token, the app on the backend stand-in, events recorded. */
abstract class AccountTest {
    protected val context: Application = RuntimeEnvironment.getApplication()
    protected lateinit var server: BackendServer
    protected lateinit var events: AppEvents

    @Before
    fun connectApp() {
        TokenStore.clearToken(context)
        server = TestBackend.connect(context)
        events = AppEvents()
    }

    @After
    fun disconnectApp() {
        events.close()
        TokenStore.clearToken(context)
        TestBackend.clearEventBus()
    }
}
