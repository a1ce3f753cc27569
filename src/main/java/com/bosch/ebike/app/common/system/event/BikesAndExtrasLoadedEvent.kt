/*
 * Event carrying loaded bikes and extras; as a plain class, equality is by instance rather than
 * content.
 */
package com.bosch.ebike.app.common.system.event

import com.bosch.ebike.app.common.system.Bike
import com.bosch.ebike.app.common.system.BikeExtra

class BikesAndExtrasLoadedEvent(val bikes: List<Bike>, val bikeExtras: List<BikeExtra>)
