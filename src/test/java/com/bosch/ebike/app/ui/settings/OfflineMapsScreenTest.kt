/*
 * Runs the offline maps settings screens end to end under Robolectric. Each test signs in through
 * AppRig, reaches the maps list from the launcher with openSettings and reach, and taps a map
 * row's action icon. It then checks the installed packages, the files in the app's map folder and
 * the request count of the shadow DownloadManager. serveDownloads plays the system download
 * service, so the first test can take a map from download to installed to deleted. layout must run
 * after every change the test waits on, because list rows only exist once the window has been
 * measured.
 */
package com.bosch.ebike.app.ui.settings

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.view.View
import com.bosch.ebike.R
import com.bosch.ebike.app.common.model.AppRig
import com.bosch.ebike.app.ui.UiRig
import com.bosch.ebike.app.ui.settings.offlinemaps.OfflineMapsActivity
import com.skobbler.ngx.packages.SKPackageManager
import com.bosch.ebike.stubs.maps.MapHost
import android.content.Intent
import android.os.SystemClock
import com.bosch.ebike.app.common.AppServices
import android.net.ConnectivityManager
import org.junit.Assert.assertFalse
import com.bosch.ebike.app.ui.settings.offlinemaps.DownloadedMapsActivity
import com.bosch.ebike.app.common.util.AppUtils
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * setUp and tearDown wrap every test in AppRig's state, so each test signs in itself before it
 * opens any screen.
 */
@RunWith(RobolectricTestRunner::class)
class OfflineMapsScreenTest {
    @Before
    fun setUp() = AppRig.setUp()

    @After
    fun tearDown() = AppRig.tearDown()

    @Test
    fun aMapIsDownloadedFromTheMapHostInstalledListedAsDownloadedAndDeleted() {
        AppRig.signIn()
        val maps = openOfflineMaps()
        // Before any download the Downloaded row is hidden; it is the row tapped later to reach
        // the list of downloaded maps.
        assertFalse(maps.findViewById<View>(R.id.offline_maps_downloaded_row)!!.isShown)
        UiRig.tap(endIcon(maps, "Germany"))
        // Whether the mobile data question appears depends on the shadow network, so the helper
        // taps Download only when a dialog is showing.
        confirmMobileDownloadIfAsked()
        // The app enqueues three requests for Germany, and serveDownloads answers them in order
        // and returns that count.
        assertEquals(3, serveDownloads())

        // Installation finishes off the main thread, so every poll lays the screen out again
        // before it reads the texts.
        AppRig.await("Germany downloaded") { layout(maps); UiRig.texts(maps.window.decorView).any { it.contains(maps.getString(R.string.offline_maps_downloaded)) } }
        assertTrue(SKPackageManager.getInstance().installedPackages.any { it.name == "DE" })
        val folder = AppUtils.getMapPackageDir(AppRig.context)
        // The name-browser archive is unpacked next to the map and then removed.
        AppRig.await("the archive unpacked") { !File(folder, "DE.zip").exists() }
        // File.length() is 0 for a missing file, so the length check below also proves that all
        // four files exist.
        val files = listOf("DE.skm", "DE.ngi", "DE.ngi.dat").map { File(folder, it) }
        assertTrue((files + File(folder, "DE.txg")).all { it.length() > 0 })

        // Now that the Downloaded row shows, tapping it starts the downloaded maps screen, which
        // reach picks out among any other started screens.
        UiRig.tap(maps.findViewById(R.id.offline_maps_downloaded_row)!!)
        val downloaded = reach(maps, DownloadedMapsActivity::class.java).get().also { layout(it) }
        UiRig.tap(endIcon(downloaded, "Germany"))
        // Deleting asks for confirmation, and the positive button confirms it.
        UiRig.tap((ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))
        layout(downloaded)

        // After deletion the row is gone, the package is uninstalled and the three listed files
        // are removed; DE.txg is not checked here.
        assertFalse(UiRig.texts(downloaded.window.decorView).contains("Germany"))
        assertFalse(SKPackageManager.getInstance().installedPackages.any { it.name == "DE" })
        assertFalse(files.any { it.exists() })
    }

    /** The downloader is instrumented so that its clock is the test's, which can pass a minute at once. */
    @Test
    @Config(instrumentedPackages = ["com.bosch.ebike.app.common.download"])
    fun aMapAlreadyOnDiskIsInstalledWithoutDownloadAndAStalledDownloadFails() {
        AppRig.signIn()
        // A map whose files are already in the app's map folder, as a preinstalled one.
        File(AppUtils.getMapPackageDir(AppRig.context).apply { mkdirs() }, "DE.skm").writeText("map")
        val maps = openOfflineMaps()
        // The shadow DownloadManager counts enqueued requests, and that count is how the test sees
        // whether a download started.
        val downloads = shadowOf(maps.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        UiRig.tap(endIcon(maps, "Germany"))
        confirmMobileDownloadIfAsked()
        layout(maps)
        assertTrue(SKPackageManager.getInstance().installedPackages.any { it.name == "DE" })
        // No request was made, so the map already on disk was installed without downloading.
        assertEquals(0, downloads.requestCount)

        // The download service never gets on with Austria's files: after a minute the app gives up.
        UiRig.tap(endIcon(maps, "Austria"))
        confirmMobileDownloadIfAsked()
        // Austria enqueues three requests, the same number as Germany in the first test.
        assertEquals(3, downloads.requestCount)
        // 61 000 ms is one second more than a minute, so the stall limit has surely passed before
        // the await begins.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 61_000)
        // The failure shows up asynchronously, so this await gets an explicit limit of 20 000 ms.
        AppRig.await("the download failed", 20_000) { layout(maps); UiRig.texts(maps.window.decorView).contains(maps.getString(R.string.offline_maps_download_failed)) }
        // The license manager records the failure code under the package code AT.
        assertEquals(-11022, AppServices.getInstance().licenseManager.downloadErrors["AT"])
        // The count falls back from 3 to 0, so the stalled requests have been removed from the
        // download manager.
        assertEquals(0, downloads.requestCount)
    }

    @Test
    fun withoutNetworkNoDownloadStartsAndOnMobileDataItAsksFirst() {
        AppRig.signIn()
        val maps = openOfflineMaps()
        val connectivity = shadowOf(maps.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // The current network is kept so that the finally block can restore it even if an
        // assertion fails.
        val network = (maps.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        val downloads = shadowOf(maps.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // The request count is taken before any tap; the test ends by checking that it never grew.
        val before = downloads.requestCount
        try {
            // A null active network means no connection, so tapping Austria must only bring up the
            // no-network dialog.
            connectivity.setActiveNetworkInfo(null)
            UiRig.tap(endIcon(maps, "Austria"))
            assertTrue(dialogTexts().contains(maps.getString(R.string.general_error_no_network_description)))
        } finally {
            connectivity.setActiveNetworkInfo(network)
        }

        // With the network restored, the app asks the mobile data question, and the negative
        // button declines it.
        UiRig.tap(endIcon(maps, "Austria"))
        assertTrue(dialogTexts().contains(maps.getString(R.string.offline_maps_mobiledata_alert_title)))
        UiRig.tap((ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE))
        layout(maps)

        assertEquals(before, downloads.requestCount)
        // Declining must leave no pending license entry for AT, not only no download request.
        assertFalse(AppServices.getInstance().licenseManager.isPending("AT"))
    }

    /**
     * Plays Android's download service for the requests the app enqueued: fetches each from the
     * map host at its address, writes it to the request's destination, marks it done and
     * broadcasts its completion. Returns how many were served.
     */
    private fun serveDownloads(): Int {
        val manager = shadowOf(AppRig.context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // The host is built from the catalogue asset, so every URI the app enqueued must be one
        // the host can fetch; a null fetch fails at the !!.
        val host = MapHost(AppRig.context.assets.open("20180605.json").reader().readText())
        // This assumes the shadow gives request ids 0 up to requestCount - 1, in enqueue order.
        val requests = (0L until manager.requestCount).map { shadowOf(manager.getRequest(it)) }
        for (request in requests) {
            val bytes = host.fetch(request.uri.toString())!!
            File(request.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(bytes)
            // Total size and bytes so far are equal, so a query on the request reports a complete
            // file.
            request.totalSize = bytes.size.toLong()
            request.bytesSoFar = bytes.size.toLong()
            request.status = DownloadManager.STATUS_SUCCESSFUL
            // The completion broadcast carries the request id under EXTRA_DOWNLOAD_ID.
            AppRig.context.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.id))
            // One file after the other, as downloads finish: the app's handler (on its shared executor) takes each in turn.
            AppRig.await("the completion handled") { AppRig.settled() }
        }
        return requests.size
    }

    private fun dialogTexts(): List<String> {
        // Pending main-thread work runs first, so a dialog opened by the last tap is already
        // showing; the texts come from the dialog's whole window.
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue("no dialog showing", dialog != null && dialog.isShowing)
        return UiRig.texts(dialog.window!!.decorView)
    }

    /** Taps Download on the mobile data question, when the phone is on mobile data. */
    private fun confirmMobileDownloadIfAsked() {
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
            ?.let { UiRig.tap(it.getButton(DialogInterface.BUTTON_POSITIVE)) }
    }

    private fun openOfflineMaps(): OfflineMapsActivity {
        val settings = openSettings()
        UiRig.tap(row(settings, settings.getString(R.string.general_offline_maps)))
        // The list is laid out once here, so map rows can be found by their text straight away.
        return reach(settings, OfflineMapsActivity::class.java).get().also { layout(it) }
    }

    /** Lays the screen out again, as a frame does, so the lists show their rows. */
    private fun layout(activity: Activity) {
        ShadowLooper.idleMainLooper()
        // The view is measured at exactly 1080 px wide and at most 5000 px high, then laid out at
        // the measured height; the tall bound lets long lists place more rows.
        activity.window.decorView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST))
        activity.window.decorView.layout(0, 0, 1080, activity.window.decorView.measuredHeight)
    }

    /** The action icon of the map row titled [name]. */
    private fun endIcon(activity: Activity, name: String): View {
        var view: View? = textView(activity, name)
        // The climb goes from the name's text view up through its parents until one contains the
        // icon, so the icon belongs to that row; a missing name already fails inside textView.
        while (view != null && view.findViewById<View>(R.id.maps_end_icon) == null) view = view.parent as? View
        return view!!.findViewById(R.id.maps_end_icon)!!
    }
}
