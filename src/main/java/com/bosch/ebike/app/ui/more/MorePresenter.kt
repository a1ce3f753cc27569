/*
 * Mediates between the More screen and app services. It forwards menu taps to the attached view
 * and checks whether any premium product id exists to decide if a shop is shown. It also relays
 * ResetEvent from the EventBus to the view as a menu refresh. The view reference and the bus
 * registration both last from attach until detach.
 */
package com.bosch.ebike.app.ui.more

import com.bosch.ebike.app.common.billing.BikeLicenseChecker
import com.bosch.ebike.app.common.system.DeviceSyncManager
import com.bosch.ebike.app.common.system.event.ResetEvent
import com.bosch.ebike.app.common.ui.PresenterBase
import com.bosch.ebike.app.ui.shop.PremiumProductIdFinder
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MorePresenter(
        private val systemManager: DeviceSyncManager,
        private val eventBus: EventBus,
        private val lockServiceManager: BikeLicenseChecker) : PresenterBase<MoreView> {

    private var view: MoreView? = null

    override fun attach(view: MoreView) {
        this.view = view
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this)
        }
    }

    override fun detach() {
        eventBus.unregister(this)
        this.view = null
    }

    fun isShopAvailable(): Boolean {
        // True if at least one found id is non-null; an empty result gives false.
        return PremiumProductIdFinder
                .findPremiumProductIds(systemManager, lockServiceManager)
                .any { it != null }
    }

    fun showSettings() {
        view?.openSettings()
    }

    fun showHelp() {
        view?.openHelp()
    }

    fun showImprint() {
        view?.openImprint()
    }

    fun showAbout() {
        view?.openAbout()
    }

    fun showShop() {
        view?.openShop()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDevicesSyncedEvent(event: ResetEvent) {
        view?.onDevicesSynced()
    }
}
