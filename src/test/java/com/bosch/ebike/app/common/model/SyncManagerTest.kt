/*
 * Robolectric tests that run the activity and location syncs against AppRig's test backend and
 * check what reaches the database and which events the bus posts. Each test starts from
 * AppRig.setUp, signs in, and then waits with await on the recorder from AppRig.events() instead
 * of sleeping, because the syncs finish asynchronously. The ride test first stores an upload on
 * the server through the app's REST service. It then refreshes, loads details, renames and deletes
 * in that order, and each step waits for a TripData posted after its own call. The other tests
 * save a route and sync locations, and ask for the details of an unknown ride.
 */
package com.bosch.ebike.app.common.model

import com.bosch.ebike.app.common.SyncType
import com.bosch.ebike.app.common.locations.Route2
import com.bosch.ebike.app.common.locations.geocoding.LocationDataList
import com.bosch.ebike.app.common.model.AppRig.await
import com.bosch.ebike.app.common.model.event.ApiErrorEvent
import com.bosch.ebike.app.common.model.event.TextValue
import com.bosch.ebike.app.common.rest.ErrorCode
import com.bosch.ebike.app.common.model.event.TripData
import com.bosch.ebike.app.common.model.event.TripRideDetailsHolder
import com.bosch.ebike.app.common.model.event.TripRideRenamedEvent
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SyncManagerTest {
    /**
     * services is read once from AppRig, but db and sync are getters, so each use reads the helper
     * and the cache that services holds at that moment.
     */
    private val services = AppRig.services
    private val db get() = services.databaseHelper
    private val sync get() = services.activityCache

    @Before
    fun setUp() = AppRig.setUp()

    @After
    fun tearDown() = AppRig.tearDown()

    /** Signs in and waits until the login sync has published its (empty) rides and trips. */
    private fun signIn(events: AppRig.Events) {
        AppRig.signIn()
        // Later count baselines are taken after this wait, so the login sync's own TripData can
        // never satisfy a later wait.
        await("the login's activity sync") { events.of<TripData>().isNotEmpty() }
    }

    @Test
    fun ridesAndTripsAreSyncedWithDetailsRenamedAndDeleted() {
        // The recorder is created before signing in because signIn waits on what this recorder has
        // seen of the login sync.
        val events = AppRig.events()
        signIn(events)
        // A display's upload of one day trip holding one ride, through the app's own REST service.
        val upload = JsonParser.parseString("""{"root":{"activity_list":[
            {"type":"DAY","start_time":1700000000,"end_time":1700036000},
            {"type":"BIKE_RIDE","start_time":1700001000,"end_time":1700004600,"driving_time":3300,
             "total_distance":24000,"title":"Morning","calories":410.0,"max_speed":38.5,
             "coordinates":[[[48.13,11.57],[48.14,11.58]]]}]}}""").asJsonObject
        // The ride runs from 1700001000 to 1700004600, which is 3600 s, with 3300 s of driving
        // time, inside the day from 1700000000 to 1700036000. The upload must succeed before
        // refreshAll, since the refresh can only find what the server has stored.
        assertTrue(services.restClient.appService.postActivities(true, "BUI-1", "DU-1", "1700036000", upload)
            .execute().isSuccessful)

        // Each header sync ends with a TripData post; a refresh asked for while one runs is dropped.
        fun refreshed(from: Int, what: String, done: () -> Boolean) =
            await(what) { events.of<TripData>().size > from && done() }

        // This is the baseline count: refreshed needs the TripData count to rise above it, so a
        // post from an earlier sync does not end the wait.
        var published = events.of<TripData>().size
        sync.refreshAll()

        // Both the ride and the trip must be stored before the wait ends. Checking only one could
        // let the wait pass in the middle of the sync.
        refreshed(published, "the synced headers") { db.allRides.size == 1 && db.allTrips.size == 1 }
        val ride = db.allRides.single()
        val trip = db.allTrips.single()
        assertEquals("Morning", ride.title)
        assertEquals(24000L, ride.totalDistance)
        // The ride is linked to the trip: asking for the trip's rides gives exactly this ride's
        // id.
        assertEquals(listOf(ride.id), db.getRidesForTrip(trip.id).map { it.id })

        // Details are a separate fetch from the headers, and the wait is on TripRideDetailsHolder.
        // The 410.0 calories and 38.5 max speed come from the upload and are compared with zero
        // tolerance.
        sync.loadRideDetails(ride.id)
        await("the ride details") { events.of<TripRideDetailsHolder>().isNotEmpty() }
        assertEquals(410.0, db.getRideDetails(ride.id).calories, 0.0)
        assertEquals(38.5, db.getRideDetails(ride.id).maxSpeed, 0.0)

        // The baseline is taken again before each rename, so each wait needs a TripData posted
        // after that rename was asked for.
        published = events.of<TripData>().size
        sync.updateRideName(ride.id.toString(), "Evening loop")
        refreshed(published, "the renamed ride") { db.allRides.singleOrNull()?.title == "Evening loop" }
        // The rename also posts exactly one TripRideRenamedEvent, and it carries the new name.
        assertEquals("Evening loop", events.of<TripRideRenamedEvent>().single().newName)
        published = events.of<TripData>().size
        sync.updateTripName(trip.id.toString(), "Alps day")
        refreshed(published, "the renamed trip") { db.allTrips.singleOrNull()?.title == "Alps day" }

        // Deletion signals with a TextValue rather than TripData, so the test then starts a
        // refresh itself and waits for the database to drop the ride.
        sync.deleteRide(ride.id.toString())
        await("the deletion") { events.of<TextValue>().isNotEmpty() }
        published = events.of<TripData>().size
        sync.refreshAll()
        refreshed(published, "the ride gone from the database") { db.allRides.isEmpty() }
        // The trip outlives the deletion of its only ride and is left with no rides.
        assertEquals(listOf(trip.id), db.allTrips.map { it.id })
        assertTrue(db.getRidesForTrip(trip.id).isEmpty())
    }

    @Test
    fun routesAndDestinationsAreSyncedAndARouteIsSaved() {
        val events = AppRig.events()
        val user = AppRig.signIn()
        // The login's location sync marks its end with a LocationDataList, which serves as this
        // test's starting point.
        await("the login's route sync") { events.of<LocationDataList>().isNotEmpty() }
        // The destination exists only on the server, so it can reach the database only through the
        // location sync.
        AppRig.server.addDestination(user.email, "Home", 48.137, 11.575)
        val route = Route2.Builder().setName("To the lake").setDistance(31000)
            .setRoutingProfile(Route2.RoutingProfile.NICE).setCreatedOn("MOBILE")
            .setStartLatitude(48.137).setStartLongitude(11.575)
            .setDestinationLatitude(47.9).setDestinationLongitude(11.3)
            .setType(Route2.RouteType.NAVIGATION).build()

        // The route is saved before the sync is asked for. Both waits poll the database, so it
        // does not matter which of the two arrives first.
        sync.saveLocation(route)
        sync.performSync(SyncType.LOCATIONS)

        await("the saved route") { db.allRoutes.any { it.name == "To the lake" } }
        await("the destination") { db.allDestinations.any { it.name == "Home" } }
        // single() also proves that exactly one route is stored, so the save and the sync did not
        // store it twice.
        val saved = db.allRoutes.single()
        assertEquals(31000L, saved.distance)
        assertEquals(Route2.RoutingProfile.NICE, saved.routingProfile)
        assertEquals(47.9, saved.destinationLatitude, 1e-9)
        // longitude is nullable; the !! turns a missing value into a failure rather than a
        // comparison.
        assertEquals(11.575, db.allDestinations.single().longitude!!, 1e-9)
    }

    @Test
    fun detailsOfARideTheBackendDoesNotKnowReportAnErrorAndCacheNothing() {
        val events = AppRig.events()
        signIn(events)

        // The test's name says the backend does not know this id.
        sync.loadRideDetails(424242L)

        await("the error") { events.of<ApiErrorEvent>().isNotEmpty() }
        // The backend's answer reaches the bus as a single ApiErrorEvent with ENDPOINT_NOT_FOUND.
        // No details holder is posted, and getRideDetails gives null.
        assertEquals(ErrorCode.ENDPOINT_NOT_FOUND, events.of<ApiErrorEvent>().single().errorCode)
        assertTrue(events.of<TripRideDetailsHolder>().isEmpty())
        assertNull(db.getRideDetails(424242L))
    }
}
