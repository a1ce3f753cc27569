/*
 * Forwards close and troubleshooting requests to the attached FirmwareUpdateView; with no view
 * attached, before attachView or after detachView, both calls do nothing.
 */
package com.bosch.ebike.app.nyon.ui.firmware

import com.bosch.ebike.app.common.ui.PresenterBase

class FirmwareUpdatePresenter : PresenterBase<FirmwareUpdateView> {

    private var view: FirmwareUpdateView? = null

    override fun attachView(view: FirmwareUpdateView?) {
        this.view = view
    }

    override fun detachView() {
        this.view = null
    }

    fun closeScreen() {
        view?.closeScreen()
    }

    fun openTroubleshooting() {
        view?.openTroubleshooting()
    }
}
