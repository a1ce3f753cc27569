package com.bosch.ebike.app.ui.settings.general.help

/**
 * Implemented by the FAQ screen; FaqPresenter drives it after attachView.
 */
interface FaqView {
    /**
     * Show the question & answer.
     */
    fun showFaqSections(sections: List<HelpItem>)

    /**
     * Show the header that indicates the current device.
     */
    fun showHeader(data: FaqPresenter.ViewData)

    /**
     * Offers the device selection; the choice comes back through the activity.
     */
    fun showDeviceSelection()
}
