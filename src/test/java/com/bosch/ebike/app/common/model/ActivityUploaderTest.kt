package com.bosch.ebike.app.common.model

import com.bosch.ebike.app.common.model.AppRig.await
import com.bosch.ebike.app.common.model.event.Placeholder
import com.bosch.ebike.app.common.persistence.ActivityUploadData
import com.bosch.ebike.app.common.user.User
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** The uploader and the store read the test clock, so the backoff can be walked through. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], instrumentedPackages = [
    "com.bosch.ebike.app.common.model.ActivityUploader", "com.bosch.ebike.app.common.persistence.Persister"])
class ActivityUploaderTest {
    private val services = AppRig.services
    private val db get() = services.databaseHelper
    private val activity = byteArrayOf(0x0a, 0x03, 0x01, 0x02, 0x03)
    private lateinit var user: User

    @Before
    fun setUp() {
        AppRig.setUp()
        // Moves the test clock forward by the current wall time, so the times the uploader and
        // store read lie well after zero.
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis()))
        val mark = AppRig.server.requests().size
        user = AppRig.signIn()
        // Waits for the login's follow-up requests, so none of them overlap the uploads under
        // test.
        AppRig.awaitRequests(mark, listOf("GET app/purchase/licenses", "GET app/news", "GET app/statistics/box"))
    }

    @After
    fun tearDown() {
        // The decoder is set on the shared backend, so it is reset here to keep a failing decoder
        // out of other tests.
        AppRig.server.setGpbDecoder(null)
        AppRig.tearDown()
    }

    private fun uploads() = AppRig.server.user(user.email).gpbUploads()

    private fun pending(): List<ActivityUploadData> = db.getPendingUploads(user.userId)

    /** What the display's activity handler does: store the activity and say so on the bus. */
    private fun queue() {
        assertTrue(db.queueActivityUpload(user.userId, activity))
        services.eventBus.post(Placeholder())
    }

    /** Asks for uploads (as a newly cached activity does) until the backend got [count] of them. */
    private fun awaitUploads(count: Int) {
        var asked = 0L
        await("upload $count") {
            // The first check posts at once because asked starts at 0. After that it re-posts at
            // most every 200 ms (200_000_000 ns).
            if (uploads().size < count && System.nanoTime() - asked > 200_000_000) {
                services.eventBus.post(Placeholder())
                asked = System.nanoTime()
            }
            uploads().size >= count
        }
    }

    @Test
    fun aQueuedActivityIsPostedAndRemoved() {
        queue()

        await("the upload") { uploads().size == 1 && pending().isEmpty() }
        assertArrayEquals(activity, uploads().single())
    }

    @Test
    fun aFailedUploadIsRetriedWithBackoffAndDroppedAfterItsLimit() {
        // The backend still records each upload, so uploads() counts attempts, but every one of
        // them fails.
        AppRig.server.setGpbDecoder { throw IllegalStateException("backend down") }
        queue()
        awaitUploads(1)
        await("the first retry count") { pending().single().retryCount == 1 }

        // Not yet a minute since the first failure: the next request waits.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(50))
        services.eventBus.post(Placeholder())
        // The sleep and the looper pass give any upload the post might start time to reach the
        // backend before the count.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        assertEquals(1, uploads().size)

        // Then 1, 2 and 4 minutes after the first failure each allow one more attempt.
        for ((attempt, wait) in listOf(2 to 10L, 3 to 60L, 4 to 120L)) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(wait))
            awaitUploads(attempt)
            await("retry count $attempt") { pending().single().retryCount == attempt }
        }
        assertEquals(4, uploads().size)

        // More than 3 retries and more than two days after the first failure: the next failure drops it.
        ShadowSystemClock.advanceBy(Duration.ofDays(2))
        awaitUploads(5)
        await("the dropped activity") { pending().isEmpty() }
    }

    @Test
    fun anUploadTheBackendCannotReadIsDroppedWithoutRetry() {
        // A null result means the backend cannot read the upload. The uploader must drop it on the
        // first attempt.
        AppRig.server.setGpbDecoder { null }

        queue()

        await("the refused upload") { uploads().size == 1 && pending().isEmpty() }
    }
}
