/*
 * Event signalling a scanning state change; equality compares the private flag.
 */
package com.bosch.ebike.app.common.ui.adddevice.events

data class DeviceScanningStateChangedEvent(private val isScanning: Boolean)
