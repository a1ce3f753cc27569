/*
 * Event carrying discovered devices; as a plain class it compares by identity.
 */
package com.bosch.ebike.app.common.ui.adddevice.events

import com.bosch.ebike.app.common.system.BikeInfo

class DevicesDiscoveredEvent(val devices: List<BikeInfo>)
