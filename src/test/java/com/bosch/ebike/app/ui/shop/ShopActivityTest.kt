/*
 * Checks which products the shop screen offers and what a purchase attempt does, using the billing
 * client's test catalogue and AppRig's backend. listInStore adds a product to the store's list,
 * and the sign-in helper registers a display for the user at the backend and syncs it into the
 * settings store. openShop then follows the More tab's Shop row to the shop screen. Billing test
 * state is reset before and after every test, so products listed in one test do not show up in the
 * next.
 */
package com.bosch.ebike.app.ui.shop

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetails
import com.bosch.ebike.R
import com.bosch.ebike.app.common.SyncType
import com.bosch.ebike.app.common.model.AppRig
import com.bosch.ebike.app.common.rest.dto.SystemSetDTO
import com.bosch.ebike.app.ui.LaunchActivity
import com.bosch.ebike.app.ui.UiRig
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShopActivityTest {
    @Before
    fun setUp() {
        AppRig.setUp()
        // This clears products listed by earlier tests from the test billing client.
        BillingClient.resetForTest()
    }

    @After
    fun tearDown() {
        BillingClient.resetForTest()
        AppRig.tearDown()
    }

    /**
     * The product JSON uses the id as its title, type inapp and the given price string, which the
     * shop shows as it stands.
     */
    private fun listInStore(sku: String, price: String) = BillingClient.addSkuDetailsForTest(
        SkuDetails("""{"productId":"$sku","type":"inapp","price":"$price","title":"$sku"}"""))

    /** Signs in; a Nyon display reports its system to the backend; the app syncs the user's devices. */
    private fun signedInWithNyon(): String {
        val email = AppRig.signIn().email
        // The JSON uses SystemSetDTO's field names, and posting it through the app's own REST
        // client registers the display at the backend.
        val system = Gson().fromJson("""{"bui":{"serial_number":"NY-4711","bui_name":"Nyon","device_name":"Nyon",
            "type_part_number":"1270020906","application_version":"1.8.0"}}""", SystemSetDTO::class.java)
        assertTrue(AppRig.services.restClient.appService.postSystemSet(true, system).execute().isSuccessful)
        // The sync runs in the background, so the test waits until the settings store lists a
        // device.
        AppRig.services.settingsStore.performSync(SyncType.SYSTEM)
        AppRig.await("the synced display") { AppRig.services.settingsStore.collectDevices().isNotEmpty() }
        return email
    }

    /** Opens the shop from the More tab's Shop row. */
    private fun openShop(): ShopActivity {
        val launch = UiRig.launch().get()
        UiRig.tap(launch.findViewById<View>(R.id.more_menu_item)!!)
        val rows = launch.findViewById<ViewGroup>(R.id.more_layout)!!
        val shop = (0 until rows.childCount).map { rows.getChildAt(it) }
            .firstOrNull { UiRig.texts(it).contains(launch.getString(R.string.general_shop)) }
        assertNotNull("no Shop row", shop)
        // Earlier started activities are cleared so that follow finds the shop screen.
        shadowOf(launch).clearNextStartedActivities()
        UiRig.tap(shop!!)
        return UiRig.follow(launch, ShopActivity::class.java).get()
    }

    private fun shown(activity: Activity, id: Int) = activity.findViewById<View>(id)!!.isShown

    @Test
    fun theShopShowsTheProductsOfTheUsersBikeAndAPurchaseStaysUnpaid() {
        listInStore("com.bosch.ebike.premium.realreachview", "4,99 €")
        listInStore("com.bosch.ebike.premium.custommodes", "2,99 €")
        listInStore("com.bosch.ebike.premium.ebikelock", "9,99 €")
        val email = signedInWithNyon()
        val shop = openShop()
        // The progress bar hides once the product details have loaded.
        AppRig.await("products") { !shown(shop, R.id.shop_progress_bar) }

        assertTrue(shown(shop, R.id.shop_real_reach_layout))
        assertEquals("4,99 €", shop.findViewById<TextView>(R.id.shop_real_reach_price)!!.text.toString())
        assertTrue(shown(shop, R.id.shop_custom_modes_layout))
        // Three products are listed in the store, but the lock row stays hidden for this bike.
        assertFalse("the lock needs an eligible bike", shown(shop, R.id.shop_ebike_lock_layout))

        val buy = shop.findViewById<View>(R.id.shop_real_reach_buy_button)!!
        UiRig.tap(buy)
        AppRig.await("purchase flow ended") { !shown(shop, R.id.shop_progress_bar) }
        // The test billing flow completes no purchase: the button stays enabled, the price stays,
        // no purchase registration reaches the server and the result is not owned.
        assertTrue("not owned, still for sale", buy.isEnabled)
        assertEquals("4,99 €", shop.findViewById<TextView>(R.id.shop_real_reach_price)!!.text.toString())
        assertTrue(AppRig.server.user(email)!!.purchaseRequests().isEmpty())
        assertNotEquals(ShopActivity.RESULT_PRODUCT_OWNED, shadowOf(shop).resultCode)
    }

    @Test
    fun withoutABikeThatNeedsAProductThereIsNoShopRow() {
        listInStore("com.bosch.ebike.premium.realreachview", "4,99 €")
        AppRig.signIn()
        val launch = UiRig.launch().get()
        UiRig.tap(launch.findViewById<View>(R.id.more_menu_item)!!)
        val rows = launch.findViewById<ViewGroup>(R.id.more_layout)!!
        // With no synced display the More tab has no Shop row, even though a product is listed in
        // the store.
        assertFalse((0 until rows.childCount).flatMap { UiRig.texts(rows.getChildAt(it)) }
            .contains(launch.getString(R.string.general_shop)))
    }
}
