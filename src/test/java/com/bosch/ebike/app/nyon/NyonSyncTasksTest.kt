package com.bosch.ebike.app.nyon

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import com.bosch.ebike.app.common.model.AppRig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL

/** The Nyon module's sync tasks with the backend, and what they bring the display. */
@RunWith(RobolectricTestRunner::class)
class NyonSyncTasksTest {
    @Before
    fun setUp() = NyonRig.setUp()

    @After
    fun tearDown() {
        // The seed file set by the test is removed before the rig is torn down.
        AppRig.server.setSeedFile(null)
        NyonRig.tearDown()
    }

    @Test
    fun theSyncTasksFetchAndUploadTheDisplaysDataAndTheSeedFileIsServedToIt() {
        val display = NyonRig.display().attach()
        val login = AppRig.server.requests().size
        val email = NyonRig.signedInWith(display).email
        // The periodic sync after the login fetches the display's settings, dashboard and consumption tables.
        AppRig.awaitRequests(login, listOf("GET app/settings_bui27x", "GET app/user/dashboard", "GET app/drive_unit_consumption_bui27x"))
        NyonRig.connect(display)

        // Posted while the backend cannot be reached: the events stay stored for the next sync.
        AppRig.server.stop()
        val tables = """{"drive_unit_consumption_list":[{"drive_unit_serial":"DU-4711","consumptions":[{"level":2,"values":[6.0]}]}]}"""
        NyonRig.answers(display.request("PUT", "/drive_unit_consumption/list", tables),
            display.request("POST", "/user/events", """[{"payload":"{}","timestamp":"1700000000000","type":"TOUR_STARTED"}]"""))
        // Settled means the failed attempts are over; only then does the server come back.
        NyonRig.await("the failed upload") { AppRig.settled() }
        AppRig.server.start()
        AppRig.server.setSeedFile("GPS seed".toByteArray())

        // The display asks for a sync: the app runs its sync tasks, then has the display sync again.
        val from = AppRig.server.requests().size
        assertEquals(200, NyonRig.answers(display.request("GET", "/manual-sync")).single().status)
        // The events stored during the outage are among these uploads.
        AppRig.awaitRequests(from, listOf("GET app/user/dashboard", "GET app/settings_bui27x", "PUT app/drive_unit_consumption_bui27x",
            "GET app/drive_unit_consumption_bui27x", "POST app/user/events"))
        assertEquals("TOUR_STARTED", AppRig.server.user(email).events().single()["type"].asString)
        NyonRig.await("the display's sync") { display.received.any { it.path == "/sync" } }

        // The seed file's download: the download service's part played here.
        val downloads = shadowOf(AppRig.context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        NyonRig.await("the seed file's download") { downloads.requestCount == 1 }
        val request = shadowOf(downloads.getRequest(0))
        // The download's own headers go with the request, as the download service would send them.
        val connection = URL(request.uri.toString()).openConnection()
        request.requestHeaders.forEach { connection.setRequestProperty(it.first, it.second) }
        File(request.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(connection.getInputStream().readBytes())
        // The status is set before the broadcast that announces the finished download.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        AppRig.context.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.id))

        val seed = NyonRig.answers(display.request("GET", "/download/seed-file")).single()
        // Compared as strings in one list, so a failure shows all three values.
        assertEquals(listOf("200", "application/octet-stream", "GPS seed"), listOf(seed.status.toString(), seed.headers["content-type"], seed.body))
    }
}
