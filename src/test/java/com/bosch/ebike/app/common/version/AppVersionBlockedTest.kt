/*
 * Checks what happens when the backend server answers a login with a blocked version. The login
 * must end in a LogoutRequest with APP_VERSION_BLOCKED and an AppVersionBlockedEvent, and the
 * firmware manager's blocked flag must be left set.
 */
package com.bosch.ebike.app.common.version

import android.app.Application
import com.bosch.ebike.app.TestBackend
import com.bosch.ebike.app.common.AppServices
import com.bosch.ebike.app.common.rest.ErrorCode
import com.bosch.ebike.app.common.user.AccountTest
import com.bosch.ebike.app.common.user.events.LogoutRequest
import com.bosch.ebike.app.common.util.SecureString
import com.bosch.ebike.app.common.util.TokenStore
import com.bosch.ebike.app.common.version.event.AppVersionBlockedEvent
import com.bosch.ebike.stubs.backend.BackendServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppVersionBlockedTest : AccountTest() {
    private val handler get() = AppServices.getInstance().firmwareManager

    /**
     * JUnit runs this before the base class's teardown, while the server is still set up, so no
     * later test sees a blocked server.
     */
    @After
    fun unblock() {
        server.setAppVersionBlocked(false)
    }

    @Test
    fun aBlockedAnswerMakesTheHandlerReportTheAppAsBlocked() {
        // The flag must start false, or the last assertion proves nothing.
        assertFalse(handler.blocked)
        server.setAppVersionBlocked(true)

        AppServices.getInstance().userManager.authenticateUser("blocked@example.org", SecureString("Secret-123"))

        assertEquals(ErrorCode.APP_VERSION_BLOCKED, events.await<LogoutRequest>().errorCode)
        assertTrue(events.await<AppVersionBlockedEvent>().blocked)
        assertTrue(handler.blocked)
    }
}
