/*
 * Calls the presenter makes into its screen to draw steps and navigate.
 */
package com.bosch.ebike.app.common.ui.troubleshooting

interface TroubleshootingView {
    fun showState(state: TroubleshootingState)
    fun showProgress()
    fun close()
    fun navigateToAddDevice()
}
