/*
 * Checks licence handling against the test backend and the BillingClient test hooks. After
 * sign-in, the synced licence list is empty and no premium check passes. A purchase flow ends as
 * USER_CANCELED without a purchase PUT to the backend. A restored purchase is sent to the backend,
 * refused, and stores no licence. AppRig is set up and torn down around each test.
 */
package com.bosch.ebike.app.common.billing

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.bosch.ebike.app.common.billing.event.EmptyMarker
import com.bosch.ebike.app.common.billing.event.ItemListHolder
import com.bosch.ebike.app.common.billing.event.LabelIndex
import com.bosch.ebike.app.common.billing.event.UserItemList
import com.bosch.ebike.app.common.model.AppRig
import com.bosch.ebike.app.common.model.AppRig.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class LicenseManagerTest {
    private val services = AppRig.services
    private val lock = "com.bosch.ebike.premium.ebikelock"

    @Before
    fun setUp() = AppRig.setUp()

    @After
    fun tearDown() {
        // BillingClient's test state is reset before AppRig's own teardown.
        BillingClient.resetForTest()
        AppRig.tearDown()
    }

    @Test
    fun licencesSyncedFromTheBackendGrantNothingAndAPurchaseEndsUnpaid() {
        val events = AppRig.events()
        AppRig.signIn()
        // Waits for the licence list event from the sign-in sync; that list must be empty, and no
        // licence may be stored.
        await("the login's licence sync") { events.of<UserItemList>().isNotEmpty() }
        assertTrue(events.of<UserItemList>().last().items.isEmpty())
        assertTrue(services.databaseHelper.licenses.isEmpty())
        val checker = services.systemSync
        assertFalse(checker.isPremiumUnlocked)
        assertFalse(checker.isBikeLicensed)
        assertFalse(checker.isEligible)

        val shop = services.routeSyncManager
        shop.startConnection()
        await("the product query") { events.of<ItemListHolder>().isNotEmpty() }
        // Counting the server requests first confines the PUT check to requests made after the
        // purchase flow starts.
        val mark = AppRig.server.requests().size
        shop.launchPurchaseFlow(Robolectric.buildActivity(Activity::class.java).setup().get(), lock)

        await("the end of the purchase flow") { events.of<LabelIndex>().isNotEmpty() }
        // Exactly one outcome event is allowed: its label is the product id and its index is the
        // billing response.
        val outcome = events.of<LabelIndex>().single()
        assertEquals(lock, outcome.label)
        assertEquals(BillingClient.BillingResponse.USER_CANCELED, outcome.index)
        assertFalse(AppRig.requestsSince(mark).contains("PUT app/purchase"))
        assertTrue(services.databaseHelper.licenses.isEmpty())
        assertFalse(checker.isPremiumUnlocked)
    }

    @Test
    fun aRestoredPurchaseTheBackendRefusesGrantsNoLicence() {
        val events = AppRig.events()
        val user = AppRig.signIn()
        await("the login's licence sync") { events.of<UserItemList>().isNotEmpty() }
        // A purchase of the lock with token tok-1 is recorded in the billing client before the
        // connection starts.
        BillingClient.recordPurchaseForTest(
            Purchase("""{"productId":"$lock","purchaseTime":1700000000000,"purchaseToken":"tok-1"}""", "sig"))
        val shop = services.routeSyncManager
        shop.startConnection()
        await("the billing connection") { events.of<ItemListHolder>().isNotEmpty() }

        // The id is passed in upper case, yet the product_id sent to the backend is expected as
        // the lower-case id.
        shop.restorePurchase(lock.uppercase())

        await("the refused registration") { events.of<EmptyMarker>().isNotEmpty() }
        // single() requires exactly one purchase registration for this user.
        val sent = AppRig.server.user(user.email).purchaseRequests().single()
        assertEquals(lock, sent["product_id"].asString)
        assertEquals("tok-1", sent["purchase_token"].asString)
        assertTrue(services.databaseHelper.licenses.isEmpty())
        assertFalse(services.systemSync.isPremiumUnlocked)
        // The licence lists seen are the start's and the login sync's (the Nyon controller publishes
        // the stored licences at start, at a time of its own): none holds a licence.
        assertTrue(events.of<UserItemList>().all { it.items.isEmpty() })
    }
}
