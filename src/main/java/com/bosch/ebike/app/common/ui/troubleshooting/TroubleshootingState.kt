/*
 * Troubleshooting steps, in the order the presenter can advance through them.
 */
package com.bosch.ebike.app.common.ui.troubleshooting

enum class TroubleshootingState {
    START,
    BLUETOOTH_TOGGLE,
    CHECK_DEVICE,
    START_ADD_DEVICE
}
