/*
 * Robolectric tests of the app's CoAP server as a BLE display sees it. A BleDisplay stub sends
 * requests built by CoapMessageFactory to a DisplayRig, and each test decodes the protobuf payload
 * the handler answers with. setUp fixes the phone facts that the version and battery handlers
 * report. ask waits on the display's request future and unwraps a successful response. The tests
 * cover the phone-data endpoints, the bike-data endpoints with and without a selected bike, and
 * the error answers for an unknown path and a missing battery reading.
 */
package com.bosch.ebike.app.common.communication

import android.content.Context
import android.os.BatteryManager
import com.bosch.ebike.app.common.communication.coap.CoapMessageFactory
import com.bosch.ebike.app.common.communication.coap.CoapResult
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.BatteryProtos
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.EndpointsProtos.Endpoints
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.LicensesProtos.Licenses
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.TimestampProtos
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.TimezoneProtos
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.UserProtos
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.VersionProtos
import com.bosch.ebike.app.common.SyncType
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.BackendTokenResponseProtos.BackendTokenResponse
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.DestinationsResponseProtos.DestinationsResponse
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.RouteDetailsRequestProtos.RouteDetailsRequest
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.RouteDetailsResponseProtos.RouteDetailsResponse
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.RouteListResponseProtos.RouteListResponse
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.UdamsProtos.Udams
import com.bosch.ebike.app.common.locations.Route2
import com.bosch.ebike.app.common.model.AppRig
import com.bosch.ebike.app.common.system.event.ResetEvent
import com.bosch.ebike.app.common.rest.dto.Bui3xxUpdate
import com.bosch.ebike.app.common.rest.dto.SystemSetDriveUnitUpdateDTO
import com.bosch.ebike.app.common.rest.dto.SystemSetWithBui3xxUpdateDTO
import com.bosch.ebike.stubs.display.BleDisplay
import com.google.gson.JsonParser
import org.eclipse.californium.core.coap.CoAP.ResponseCode
import org.eclipse.californium.core.coap.Request
import org.eclipse.californium.core.coap.Response
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.util.TimeZone
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CoapServerTest {
    private val rig = DisplayRig()
    /**
     * Attached when the test class is built; each test still has to connect it to the rig before
     * it can ask.
     */
    private val display = BleDisplay().attach()
    private val messages = CoapMessageFactory.getInstance()

    @Before
    fun setUp() {
        // The phone: an installed app version, an OS release and a battery level.
        shadowOf(rig.app.packageManager).getInternalMutablePackageInfo(rig.app.packageName).versionName = "4.12.3.77-release"
        // Reported as 15, 0, 0, 0: parts missing from the release string come out as zero.
        ShadowBuild.setVersionRelease("15.0")
        // v1/battery reports this capacity as stateOfCharge. The last test sets it to 0 to get
        // FORBIDDEN.
        shadowOf(rig.app.getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 87)
    }

    @After
    fun tearDown() = rig.close()

    /**
     * Any result other than CoapResult.Success fails the cast and with it the test, so helpers
     * built on ask suit only requests expected to succeed.
     */
    private fun ask(request: Request): Response {
        val answer = display.coap!!.request(request)
        assertTrue(rig.runUntil { answer.isDone })
        return (answer.get() as CoapResult.Success).response
    }

    private fun get(path: String) = ask(messages.createGetRequest(path))

    @Test
    fun theDisplaysRequestsGetTheAnswersTheHandlersCompute() {
        rig.connect(display)
        // The echo handler sends back the POST payload unchanged with CONTENT.
        val echo = ask(messages.createPostRequest("v1/echo", "hello".toByteArray()))
        assertEquals(ResponseCode.CONTENT, echo.code)
        assertEquals("hello", echo.payloadString)

        val version = VersionProtos.Version.parseFrom(get("v1/version").payload)
        assertEquals(listOf(4, 12, 3, 77), version.softwareVersion.let { listOf(it.major, it.minor, it.bugfix, it.internal) })
        assertEquals(listOf(15, 0, 0, 0), version.operationSoftwareVersion.let { listOf(it.major, it.minor, it.bugfix, it.internal) })

        // A home address set on the portal, its position in 1e-7 degrees.
        DisplayRig.backend.setProfile(rig.services.userManager.currentUser.email, "home_address", JsonParser.parseString(
            """{"street":"Seestraße","number":"4","city":"Starnberg","location":{"latitude":47.99,"longitude":11.34}}"""))
        // The profile sync copies the portal's home address into the current user, and v1/user
        // reads it from there.
        rig.services.userManager.performSync(SyncType.USER_PROFILE)
        assertTrue(rig.runUntil { rig.services.userManager.currentUser.homeAddress != null })
        val user = UserProtos.User.parseFrom(get("v1/user").payload)
        assertEquals(rig.services.userManager.currentUser.email, user.email)
        assertEquals("Rita", user.firstName)
        // 47.99° × 10,000,000 = 479,900,000 and 11.34° × 10,000,000 = 113,400,000.
        assertEquals(listOf(479900000, 113400000), user.homeAddress.location.let { listOf(it.latitudeAbsolute, it.longitudeAbsolute) })

        assertEquals(TimeZone.getDefault().id, TimezoneProtos.Timezone.parseFrom(get("v1/timezone").payload).timezone)
        val seconds = TimestampProtos.Timestamp.parseFrom(get("v1/timestamp").payload).timestamp.seconds
        // The handler's seconds must lie within 10 s of System.currentTimeMillis converted to
        // seconds.
        assertTrue(Math.abs(seconds - TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())) < 10)

        assertEquals(87, BatteryProtos.Battery.parseFrom(get("v1/battery").payload).stateOfCharge)

        // Compared as a set with containsAll, so the endpoint list may also name endpoints not
        // listed here.
        val endpoints = Endpoints.parseFrom(get("endpoints").payload).endpointsList.toSet()
        assertTrue(endpoints.containsAll(listOf("v1/echo", "v1/version", "v1/user", "v1/timezone", "v1/timestamp",
            "v1/battery", "v1/backend_token", "v1/saved_route_list", "v1/saved_route_details", "v1/saved_destinations",
            "v1/udams", "v1/licenses", "v1/location", "endpoints")))

        val licenses = get("v1/licenses")
        assertEquals(ResponseCode.CONTENT, licenses.code)
        // The licenses endpoint answers CONTENT even when the list holds no entries.
        assertEquals(0, Licenses.parseFrom(licenses.payload).licensesCount)
    }

    @Test
    fun withoutASelectedBikeTheBikeDataEndpointsAnswerNoDevice() {
        rig.connect(display)
        // The path is passed as the assertion message, so a failure names the endpoint that
        // answered otherwise.
        for (path in listOf("v1/saved_route_list", "v1/saved_route_details", "v1/saved_destinations", "v1/udams", "v1/backend_token")) {
            val answer = get(path)
            assertEquals(path, ResponseCode.INTERNAL_SERVER_ERROR, answer.code)
            assertEquals(path, "No device", answer.payloadString)
        }
    }

    @Test
    fun withASelectedBikeTheBikeDataEndpointsAnswerItsRoutesPlacesModesAndToken() {
        // Events are collected before sign-in, so the ResetEvent that sign-in causes is recorded.
        val events = AppRig.events()
        rig.signIn()
        val services = rig.services
        assertTrue(rig.runUntil(10000) { events.of<ResetEvent>().isNotEmpty() })
        val email = services.userManager.currentUser.email
        // The display reports its system, the app syncs it and selects the display.
        val system = SystemSetWithBui3xxUpdateDTO().apply {
            // The display KX-1001 and the drive unit DU-2001 that the later token and udam answers
            // are checked against.
            setBui(Bui3xxUpdate().setSerialNumber("KX-1001").setDeviceLineName("Kiox").setPartNumber("1270020").setSoftwareVersion("1.6.0"))
            driveUnit = SystemSetDriveUnitUpdateDTO().setSerialNumber("DU-2001").setTypePartNumber("0275007042")
            setBatteryPacks(emptyList())
        }
        // Posted straight through the REST client, as a display's report reaches the backend,
        // before the settings sync fetches it.
        assertTrue(services.restClient.appService.postSystemBui3xx(true, system).execute().isSuccessful)
        services.settingsStore.performSync(SyncType.SYSTEM)
        // The sync hands the display on and re-runs the selection (the display module drops any link
        // to a selection whose address it does not know); then the display connects.
        assertTrue(rig.runUntil(10000) { events.of<ResetEvent>().size >= 2 && services.systemManager.selectedDevice?.owner == "DU-2001" })
        // The condition is never true, so this just runs the rig for its whole 1000 ms and lets
        // queued work finish before the display connects.
        rig.runUntil(1000) { false }
        rig.connect(display, signedIn = true)
        // A saved place on the backend and a route saved in the app, synced.
        DisplayRig.backend.addDestination(email, "Home", 48.137, 11.575)
        services.activityCache.saveLocation(Route2.Builder().setName("To the lake").setDistance(31000)
            .setRoutingProfile(Route2.RoutingProfile.NICE).setCreatedOn("MOBILE")
            .setStartLatitude(48.137).setStartLongitude(11.575).setDestinationLatitude(47.9).setDestinationLongitude(11.3)
            .setType(Route2.RouteType.NAVIGATION).build())
        services.activityCache.performSync(SyncType.LOCATIONS)
        val db = services.databaseHelper
        assertTrue(rig.runUntil(10000) { db.allRoutes.isNotEmpty() && db.allDestinations.isNotEmpty() })
        val routeId = db.allRoutes.single().id.toLong()

        assertEquals(listOf(routeId), RouteListResponse.parseFrom(get("v1/saved_route_list").payload).routesList.map { it.id })
        // Asks for the saved route and an id 1000 higher that does not exist; the single entry in
        // the answer shows unknown ids are left out.
        val details = ask(messages.createGetRequest("v1/saved_route_details").apply {
            payload = RouteDetailsRequest.newBuilder().addId(routeId).addId(routeId + 1000).build().toByteArray()
        })
        val route = RouteDetailsResponse.parseFrom(details.payload).routeDetailsList.single()
        assertEquals(listOf("To the lake", 31000, "NICE", "NAVIGATION", "MOBILE"),
            listOf(route.name, route.distance, route.routingProfile.name, route.type.name, route.createdOn.name))
        // A route imported on the portal names no origin; it is described with the default one.
        DisplayRig.backend.addRoute(email, JsonParser.parseString("""{"name":"Portal track","type":"NAVIGATION","distance":8000,
            "routing_profile":"ECO","intermediate_destinations":[],"start":{"id":905,"latitude":48.1,"longitude":11.5},
            "destination":{"id":906,"latitude":48.2,"longitude":11.6}}""").asJsonObject)
        services.activityCache.performSync(SyncType.ROUTES)
        assertTrue(rig.runUntil(10000) { db.allRoutes.size == 2 })
        // Looks up the imported route by name among the two stored routes.
        val imported = ask(messages.createGetRequest("v1/saved_route_details").apply {
            payload = RouteDetailsRequest.newBuilder().addId(db.allRoutes.single { it.name == "Portal track" }.id.toLong()).build().toByteArray()
        })
        assertEquals(ResponseCode.CONTENT, imported.code)
        // MOBILE is the default origin the route is described with, as the comment above the
        // portal import says.
        assertEquals("MOBILE", RouteDetailsResponse.parseFrom(imported.payload).routeDetailsList.single().createdOn.name)

        val place = DestinationsResponse.parseFrom(get("v1/saved_destinations").payload).destinationsList.single()
        assertEquals("Home", place.name)

        val udam = Udams.parseFrom(get("v1/udams").payload).udamList.single()
        // The udam carries the drive unit's part number and serial from the posted system.
        assertEquals(listOf("0275007042", "DU-2001"), listOf(udam.driveUnitPartNumber, udam.driveUnitSerialNumber))

        val tokenAnswer = get("v1/backend_token")
        // The response text is the assertion message, so a failure shows what the handler wrote.
        assertEquals(tokenAnswer.payloadString, ResponseCode.CONTENT, tokenAnswer.code)
        val token = BackendTokenResponse.parseFrom(tokenAnswer.payload)
        // The token must equal the rollout_security_token the backend holds for display KX-1001.
        assertEquals(DisplayRig.backend.user(email).buis().single { it["serial_number"].asString == "KX-1001" }["rollout_security_token"].asString,
            token.token)
        assertEquals("phone-0001", token.deviceId)
    }

    @Test
    fun anUnknownPathGetsNotFoundAndAMissingBatteryReadingForbidden() {
        rig.connect(display)
        val unknown = get("v1/no_such_thing")
        assertEquals(ResponseCode.NOT_FOUND, unknown.code)
        // An unknown path is answered NOT_FOUND with this fixed text.
        assertEquals("No such endpoint", unknown.payloadString)

        shadowOf(rig.app.getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 0)
        // A capacity of 0 is answered FORBIDDEN rather than reported as 0 %.
        assertEquals(ResponseCode.FORBIDDEN, get("v1/battery").code)
    }
}
