/*
 * Shows the details of one battery and drives its removal. attach stores the view, registers with
 * the event bus, then fills a list with version, serial and part numbers. deleteBattery shows
 * progress and passes the battery to the sync manager. Two main-thread subscribers end that flow,
 * either by hiding progress and showing an error or by finishing the view. attach must run before
 * anything that touches view.
 */
package com.bosch.ebike.app.ui.myebike

import com.bosch.ebike.R
import com.bosch.ebike.app.common.system.Battery
import com.bosch.ebike.app.common.system.DeviceSyncManager
import com.bosch.ebike.app.common.system.event.BatteryDeletedEvent
import com.bosch.ebike.app.common.system.event.BatteryDeletionFailedEvent
import com.bosch.ebike.app.common.ui.PresenterBase
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MyEbikePresenter(private val systemManager: DeviceSyncManager,
                       private val eventBus: EventBus,
                       private val battery: Battery) : PresenterBase<MyEbikeListView> {

    override fun attach(view: MyEbikeListView) {
        this.view = view

        // The guard keeps a second attach without detach from registering twice, which EventBus
        // rejects with an exception.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this)
        }

        populateView()
    }

    override fun detach() {
        eventBus.unregister(this)
    }

    override fun onStart() {
    }

    override fun onStop() {
    }

    /**
     * Set only by attach; any read before that throws UninitializedPropertyAccessException.
     */
    private lateinit var view: MyEbikeListView

    private fun populateView() {

        val infoItems = mutableListOf<InfoItem>()

        val softwareVersion = battery.softwareVersion
        // The version rows are optional, while the serial and part rows are always added, so the
        // list holds two to four items.
        if (softwareVersion != null)
            infoItems.add(InfoItem(R.string.ebike_sw_version, softwareVersion))

        val hardwareVersion = battery.hardwareVersion
        if (hardwareVersion != null)
            infoItems.add(InfoItem(R.string.ebike_hw_version, hardwareVersion))

        infoItems.add(InfoItem(R.string.ebike_serial_number, battery.serialNumber))
        infoItems.add(InfoItem(R.string.ebike_part_number, battery.partNumber))

        view.showDetails(infoItems)
    }

    fun showSerialNumber() {
        view.showRemoveDialog(battery.serialNumber)
    }

    fun deleteBattery() {

        view.showProgress()
        systemManager.updateBattery(battery)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("unused")
    fun onBatteryDeletionFailedEvent(event: BatteryDeletionFailedEvent) {
        // Every subscriber on the bus gets these events, so only those whose battery equals this
        // presenter's battery are handled.
        if (event.battery == battery) {
            view.hideProgress()
            view.showError(event.battery.serialNumber, event.errorCode)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("unused")
    fun onBatteryDeletedEvent(event: BatteryDeletedEvent) {
        if (event.battery == battery) {
            view.finishWithResult()
        }
    }

    class InfoItem(val primaryTextResId: Int, val secondaryText: String) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is InfoItem) return false
            return primaryTextResId == other.primaryTextResId &&
                    secondaryText == other.secondaryText
        }

        /**
         * Combines the fields as 31 * resId + text hash. For example, resId 5 and text hash 7 give
         * 162.
         */
        override fun hashCode(): Int {
            var result = primaryTextResId
            result = 31 * result + secondaryText.hashCode()
            return result
        }

        override fun toString(): String = "Item(primaryText=$primaryTextResId, secondaryText=$secondaryText)"
    }
}
