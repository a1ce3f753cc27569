package com.bosch.ebike.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import com.bosch.ebike.app.ui.LaunchActivity
import com.bosch.ebike.app.ui.UiRig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The README's start command (`mvn -q test -Dtest=StartApp`): the host's part of starting the app.
 * Robolectric creates the manifest's Application (with the backend stand-in as its server, see
 * [TestEbikeApplication]), then this starts the launcher activity as Android would, follows the
 * screens it hands on to, and writes what the last one shows: its visible texts to
 * target/start/screen.txt and the window to target/start/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        var activity: Activity = Robolectric.buildActivity(LaunchActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        // Runs what the activity posted to the main looper during its start, including any start
        // of the next screen.
        ShadowLooper.idleMainLooper()
        // Follows at most 5 hand-ons. return@repeat ends only this round; later rounds find no
        // started activity and skip in the same way.
        repeat(5) {
            val next = shadowOf(activity).nextStartedActivity ?: return@repeat
            // The intent names the next screen only by class name; it is built here as Android
            // would build it.
            val type = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(type, next).setup().get()
            ShadowLooper.idleMainLooper()
        }
        val window = activity.window.decorView
        val out = File("target/start").apply { mkdirs() }
        File(out, "screen.txt").writeText(activity.javaClass.name + "\n" + UiRig.texts(window).joinToString("\n"))
        // createBitmap throws on a width or height of 0, which a window that was never laid out
        // has.
        val bitmap = Bitmap.createBitmap(window.width.coerceAtLeast(1), window.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(File(out, "screen.txt").readText())
    }
}
