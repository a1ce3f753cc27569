/*
 * Callbacks FirmwareUpdatePresenter invokes to close the screen or open troubleshooting.
 */
package com.bosch.ebike.app.nyon.ui.firmware

interface FirmwareUpdateView {
    fun closeScreen()
    fun openTroubleshooting()
}
