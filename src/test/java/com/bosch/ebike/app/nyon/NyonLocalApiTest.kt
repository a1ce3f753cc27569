/*
 * Exercises the app's local REST API the way a simulated display calls it. Each test signs in,
 * connects the display, sends a batch of requests at once and checks either the JSON bodies or the
 * status and error code of each answer. The first test seeds the backend with a route and a
 * destination, syncs both into the local database, and then checks the user, settings, time,
 * dashboard, version, navigation, network and sync endpoints against that data. The second shows
 * how the Accept version, the /ebikeconnect/api prefix and the path select a handler, which errors
 * malformed requests get, and how version 2 reports profile values.
 */
package com.bosch.ebike.app.nyon

import com.bosch.ebike.app.common.SyncType
import com.bosch.ebike.app.common.model.AppRig
import com.bosch.ebike.app.common.user.User
import com.bosch.ebike.stubs.display.NyonDisplay
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's local REST API as the display calls it over the proxy link (host 127.0.0.1). */
@RunWith(RobolectricTestRunner::class)
class NyonLocalApiTest {
    @Before
    fun setUp() = NyonRig.setUp()

    @After
    fun tearDown() = NyonRig.tearDown()

    /**
     * Parses the answer body as a JSON object. It throws for bodies that are arrays or not JSON,
     * so it is only used where an object is expected.
     */
    private fun NyonDisplay.Answer.json(): JsonObject = JsonParser.parseString(body).asJsonObject

    /** The app's answers to the display's GETs of [paths], sent at once. */
    private fun get(display: NyonDisplay, vararg paths: String): Map<String, NyonDisplay.Answer> =
        paths.zip(NyonRig.answers(*paths.map { display.request("GET", it) }.toTypedArray())).toMap()

    /**
     * Reduces an error answer to "status code", for example a 404 whose body has code -19 becomes
     * "404 -19", so a whole list of expected errors can be compared in one assertion.
     */
    private fun error(answer: NyonDisplay.Answer) = "${answer.status} ${answer.json()["code"].asInt}"

    @Test
    fun theDisplaysGetsAreAnsweredFromTheSignedInUsersData() {
        val display = NyonRig.display()
        val user = NyonRig.signedInWith(display)
        // addRoute returns the id the backend assigned to the route; it is used in the
        // route_details path and compared with the id in that answer.
        val route = AppRig.server.addRoute(user.email, JsonParser.parseString("""{"name":"Lake loop","type":"NAVIGATION",
            "distance":12000,"routing_profile":"ECO","created_on":"MOBILE","intermediate_destinations":[],
            "start":{"id":901,"latitude":48.0,"longitude":11.3},"destination":{"id":902,"latitude":48.02,"longitude":11.33}}""").asJsonObject)
        AppRig.server.addDestination(user.email, "Home", 48.137, 11.575)
        // The two syncs pull the route and the place from the backend into the local database; the
        // await below holds until both have been stored.
        AppRig.services.activityCache.performSync(SyncType.ROUTES)
        AppRig.services.activityCache.performSync(SyncType.LOCATIONS)
        val db = AppRig.services.databaseHelper
        NyonRig.await("the saved route and place") { db.allRoutes.size == 1 && db.allDestinations.size == 1 }
        // Connecting only after the data is stored means the answers below already see it.
        NyonRig.connect(display)
        // All fourteen GETs go out at once with display.request's default headers, and get keys
        // each answer by its path.
        val got = get(display, "/user", "/settings?filter=user", "/settings?filter=bike", "/settings?filter=all", "/time",
            "/user/dashboard", "/purchase/licenses", "/app-version", "/navigation/my_items/routes",
            "/navigation/my_items/destinations", "/ebikeconnect/api/navigation/my_items/route_details/$route",
            "/network/resolve-addresses?name=localhost", "/network/resolve-names?address=127.0.0.1", "/sync")
        // Sent separately because get keys answers by path and would collide with the
        // default-header request to the same path. The v3 Accept header returns a bare array of
        // routes; ?v=2 without any headers returns routes and destinations together.
        val (routesV3, myItems) = NyonRig.answers(
            display.request("GET", "/navigation/my_items/routes", headers = mapOf("Accept" to "application/vnd.ebike-connect.com.v3+json, application/json")),
            display.request("GET", "/navigation/my_items?v=2", headers = emptyMap()))
        // getValue throws for a path that was not requested, so a typo fails the test instead of
        // returning null.
        fun json(path: String) = got.getValue(path).json()

        json("/user")["user"].asJsonObject.let {
            assertEquals(user.email, it["email"].asString)
            assertEquals("Ada", it["first_name"].asString)
            // The connected display, by its encoded serial.
            assertEquals("04070101", it["wifi_token_list"].asJsonArray.single().asJsonObject["mobile_id"].asString)
        }
        assertEquals(user.userId, json("/settings?filter=user")["settings"].asJsonObject["user_settings"].asJsonObject["id"].asString)
        // Comparing key sets checks both that the filter adds its sections and that it adds
        // nothing else: bike alone, or all three for filter=all.
        assertEquals(setOf("bike_settings"), json("/settings?filter=bike")["settings"].asJsonObject.keySet())
        assertEquals(setOf("user_settings", "bike_settings", "bui_settings"), json("/settings?filter=all")["settings"].asJsonObject.keySet())
        // Accepts up to a minute of difference between the app's clock and the test's.
        assertTrue(Math.abs(json("/time")["time"].asLong - System.currentTimeMillis()) < 60_000)
        // The dashboard answer has exactly 30 entries in last_30_days_distances.
        assertEquals(30, json("/user/dashboard")["last_30_days_distances"].asJsonArray.size())
        // The licence endpoints refuse: no licence.
        assertEquals("""{"root":[]}""", got.getValue("/purchase/licenses").body)
        assertEquals("android", json("/app-version")["operating_system"].asString)
        // The expected version is read from the package manager, so the test does not hard-code
        // it.
        assertEquals(AppRig.context.packageManager.getPackageInfo(AppRig.context.packageName, 0).versionName,
            json("/app-version")["app_version"].asString)
        assertEquals("Lake loop", json("/navigation/my_items/routes")["routes"].asJsonArray.single().asJsonObject["name"].asString)
        // The default answer wraps the routes in an object with max_last_modified, while the v3
        // answer on the next line is the array alone.
        assertTrue(json("/navigation/my_items/routes").has("max_last_modified"))
        assertEquals("Lake loop", JsonParser.parseString(routesV3.body).asJsonArray.single().asJsonObject["name"].asString)
        assertEquals("Home", json("/navigation/my_items/destinations")["destinations"].asJsonArray.single().asJsonObject["name"].asString)
        // The details are fetched through the /ebikeconnect/api prefix using the backend's id;
        // 48.02 is the destination latitude given when the route was added, compared with a 1e-9
        // tolerance.
        json("/ebikeconnect/api/navigation/my_items/route_details/$route").let {
            assertEquals(route, it["id"].asLong)
            assertEquals(48.02, it["destination"].asJsonObject["latitude"].asDouble, 1e-9)
        }
        myItems.json()["root"].asJsonObject.let {
            assertEquals("Home", it["destinations"].asJsonArray.single().asJsonObject["name"].asString)
            assertEquals("Lake loop", it["routes"].asJsonArray.single().asJsonObject["name"].asString)
        }
        // any is used because resolving localhost may return more than one address.
        assertTrue(json("/network/resolve-addresses?name=localhost")["addresses"].asJsonArray
            .any { it.asJsonObject["address"].asString == "127.0.0.1" })
        assertEquals("localhost", json("/network/resolve-names?address=127.0.0.1")["name"].asString)
        assertEquals("MOBILE", json("/sync")["source"].asString)
    }

    @Test
    fun theVersionThePrefixAndThePathPickTheHandlerAndWrongRequestsGetTheirErrors() {
        val display = NyonRig.display()
        NyonRig.signedInWith(display)
        NyonRig.connect(display)
        val v5 = mapOf("Accept" to "application/vnd.ebike-connect.com.v5+json, application/json")
        // Answers come back in sending order. Index 0 has no Accept header, 1 uses the default
        // headers, 2 asks for v5, and 3 is the prefixed dashboard with a trailing segment. Indices
        // 4 and 5 are checked as a pair, and 6 to 12 are matched in order against the error list;
        // for example filter=All gets the same 400 -11 as a missing filter, so the filter value is
        // case sensitive.
        val answers = NyonRig.answers(
            display.request("GET", "/user", headers = emptyMap()), display.request("GET", "/user"),
            display.request("GET", "/user", headers = v5), display.request("GET", "/ebikeconnect/api/user/dashboard/5"),
            display.request("GET", "/bikes"), display.request("POST", "/settings", "{}"),
            display.request("GET", "/settings"), display.request("GET", "/settings?filter=All"),
            display.request("GET", "/network/resolve-addresses"), display.request("GET", "/network/resolve-names"),
            display.request("GET", "/navigation/my_items/route_details/1"),
            display.request("GET", "/ebikeconnect/api/navigation/my_items/route_details/404"),
            display.request("GET", "/download/seed-file"))

        // No Accept header: version 2, whose user answer fills in defaults; version 4 leaves them out.
        assertEquals(175.0, answers[0].json()["user"].asJsonObject["height"].asDouble, 0.0)
        // Index 1 uses display.request's default headers, which get the version-4 answer without a
        // height.
        assertFalse(answers[1].json()["user"].asJsonObject.has("height"))
        // Above version 4 nothing is supported; the prefix is stripped and trailing segments dropped.
        assertEquals("501 -19", error(answers[2]))
        // The dashboard path with /ebikeconnect/api and a trailing /5 is answered like
        // /user/dashboard.
        assertTrue(answers[3].json().has("last_30_days_distances"))
        // No route at all, and a route without a handler.
        assertEquals(listOf("404 -19", "501 -19"), answers.subList(4, 6).map(::error))
        // Missing or wrong parameters, a detail path of the wrong length, an unknown route, no seed file yet.
        assertEquals(listOf("400 -11", "400 -11", "400 -20", "400 -20", "403 -19", "404 -17", "404 -10"),
            answers.drop(6).map(::error))

        // Version 2 answers with the profile's own height and weight once it has them.
        val users = AppRig.services.userManager
        // A copy of the current user with height 168.0 and weight 61.5 is passed to
        // handleAuthError. The await below holds until currentUser reports the new height before
        // the display asks again.
        users.handleAuthError(User.UserBuilder(users.currentUser).setHeight(168.0).setWeight(61.5).build())
        NyonRig.await("the profile's height") { users.currentUser.height == 168.0 }
        // An empty header map selects version 2 again, the version that previously answered with
        // the default height.
        val user = NyonRig.answers(display.request("GET", "/user", headers = emptyMap())).single().json()["user"].asJsonObject
        // Both values must be the ones just set, not the 175.0 default from before.
        assertEquals(listOf(168.0, 61.5), listOf(user["height"].asDouble, user["weight"].asDouble))
    }
}
