/*
 * Bundles frame, device information, connection and library callbacks into one listener type.
 */
package com.bosch.ebike.app.common.ble.connection2

import no.nordicsemi.android.ble.BleManagerCallbacks

interface BoschDeviceCallbacks : FrameListener, DeviceInfoListener, BleConnectionCallbacks, BleManagerCallbacks
