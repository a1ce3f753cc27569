package com.bosch.ebike.app.ui

import android.app.Activity
import android.content.Intent
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.bosch.ebike.R
import com.bosch.ebike.app.common.AppServices
import com.bosch.ebike.app.common.model.AppRig
import com.bosch.ebike.app.common.system.BikeConnectionType
import com.bosch.ebike.app.common.ui.adddevice.AddDeviceActivity
import com.bosch.ebike.app.ui.registration.DeviceTypeSelectActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** The screens as the user reaches them: the launcher, and each activity the app starts from there. */
object UiRig {
    /** Starts the launcher activity as Android does and runs the main looper. */
    fun launch(): ActivityController<LaunchActivity> =
        Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
            .setup().also { ShadowLooper.idleMainLooper() }

    /** Starts the activity [from] asked Android for, with the app's own intent; it must be of type [T]. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): ActivityController<T> {
        // Reading nextStartedActivity removes it from the queue, so a second call sees the start
        // after it.
        val intent = shadowOf(from).nextStartedActivity
        assertNotNull("${from.javaClass.simpleName} started nothing", intent)
        // The intent must name an explicit component; an implicit one fails on the !! here.
        assertEquals(type.name, intent.component!!.className)
        // The returned activity is created, started and resumed, with its posted work run.
        return Robolectric.buildActivity(type, intent).setup().also { ShadowLooper.idleMainLooper() }
    }

    /** From My eBike's add button on [launch]: the page of the display type that connects over [type], its add button, the pairing screen. */
    fun openPairing(launch: Activity, type: BikeConnectionType): AddDeviceActivity {
        tap(launch.findViewById<View>(R.id.my_ebike_menu_item)!!)
        tap(launch.findViewById<View>(R.id.my_ebike_fragment_none_selected_add_button)!!)
        val select = follow(launch, DeviceTypeSelectActivity::class.java).get()
        // The pager page is taken as the position in allDeviceScreens. The result is -1 when no
        // screen matches [type].
        val page = AppServices.getInstance().allDeviceScreens.indexOfFirst { it.deviceInfo == type }
        select.findViewById<ViewPager>(R.id.add_device_image_pager)!!.currentItem = page
        tap(select.findViewById<Button>(R.id.add_device_button_with_device_name)!!)
        return follow(select, AddDeviceActivity::class.java).get()
    }

    /** Clicks [view] the way a tap does, then runs the main looper. */
    fun tap(view: View) {
        view.performClick()
        ShadowLooper.idleMainLooper()
    }

    /** The texts of the visible text views under [root] (e.g. activity.window.decorView). */
    fun texts(root: View): List<String> = when {
        // isShown also checks the ancestors, so a hidden subtree contributes nothing.
        !root.isShown -> emptyList()
        // Blank and null texts are dropped.
        root is TextView -> listOfNotNull(root.text?.toString()?.takeIf { it.isNotBlank() })
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    /** Waits (running the main looper) until the visible texts of [activity] contain [text]. */
    fun awaitText(activity: Activity, text: String, timeoutMs: Long = 10_000) =
        AppRig.await("\"$text\" on ${activity.javaClass.simpleName}", timeoutMs) {
            // This is a substring match, so "Morning" also finds "Morning ride".
            texts(activity.window.decorView).any { it.contains(text) }
        }
}
