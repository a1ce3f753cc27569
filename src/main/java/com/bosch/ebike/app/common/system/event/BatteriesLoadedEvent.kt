/*
 * Event carrying the full list of batteries once they have loaded.
 */
package com.bosch.ebike.app.common.system.event

import com.bosch.ebike.app.common.system.Battery

data class BatteriesLoadedEvent(val batteries: List<Battery>)
