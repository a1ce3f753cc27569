/*
 * Robolectric tests of the Map tab's destination flows: search by place name, the home and work
 * buttons, saved routes and saved locations, each ending in the route detail screen or a refusal.
 * A Geocoder shadow answers searches from the places list that setUp fills. phoneAt grants the
 * location permission and gives the location manager a fix, and openMapTab and openSearch reach
 * the screens from a fresh launch. Tests wait for the sticky LocationData event before routing and
 * read screens through shown, which first idles the main looper. Server routes, destinations and
 * profile data are added and synced before the screens open.
 */
package com.bosch.ebike.app.ui.locations

import android.Manifest
import android.app.Activity
import android.app.Application
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.support.design.widget.BottomNavigationView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.bosch.ebike.R
import com.bosch.ebike.app.common.SyncType
import com.bosch.ebike.app.common.locations.geocoding.LocationData
import com.bosch.ebike.app.common.model.AppRig
import com.bosch.ebike.app.ui.LaunchActivity
import com.bosch.ebike.app.ui.UiRig
import com.google.gson.JsonParser
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The phone's geocoding service, which the map SDK stand-in's search asks: it knows [places]
 * (Robolectric's own answers every query with nothing).
 */
@Implements(Geocoder::class)
class PlacesGeocoder {
    /**
     * places sits in the companion so that setUp can fill it before any shadow instance exists. It
     * outlives each test, which is why setUp clears it.
     */
    companion object {
        val places = mutableListOf<Address>()

        @JvmStatic
        @Implementation
        fun isPresent() = true
    }

    /**
     * A query matches the feature name or the city, ignoring case, and at most maxResults matches
     * come back in list order. For example, "Starnberg" matches only the first place and
     * "Atlantis" matches none.
     */
    @Implementation
    fun getFromLocationName(name: String, maxResults: Int): List<Address> =
        places.filter { it.featureName.contains(name, ignoreCase = true) || it.locality.contains(name, ignoreCase = true) }
            .take(maxResults)
}

/** The Map tab and the screens it leads to: destination search, home/work, saved routes and locations, route details. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlacesGeocoder::class])
class MapTabTest {
    @Before
    fun setUp() {
        AppRig.setUp()
        // Clearing first keeps places from earlier tests out of this test's results.
        PlacesGeocoder.places.clear()
        PlacesGeocoder.places += place("Hauptstraße", "1", "Starnberg", 47.998, 11.340)
        PlacesGeocoder.places += place("Jungfernstieg", "7", "Hamburg", 53.553, 9.992)
    }

    @After
    fun tearDown() = AppRig.tearDown()

    /**
     * Builds a German address whose feature name is the street plus the number, e.g. "Hauptstraße
     * 1", with the coordinates given.
     */
    private fun place(street: String, number: String, city: String, latitude: Double, longitude: Double) =
        Address(Locale.GERMANY).apply {
            featureName = "$street $number"
            thoroughfare = street
            subThoroughfare = number
            locality = city
            countryName = "Germany"
            countryCode = "DE"
            this.latitude = latitude
            this.longitude = longitude
        }

    /**
     * Runs the main-looper tasks due within the next 100 ms, so posted UI work and animations
     * settle before views are read.
     */
    private fun frames() = ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)

    private fun shown(activity: Activity): List<String> {
        frames()
        return UiRig.texts(activity.window.decorView)
    }

    /**
     * Re-reads the screen on each poll, so text set late by a background result is still found.
     * The wait's label names the text and the activity.
     */
    private fun awaitShown(activity: Activity, text: String) =
        AppRig.await("\"$text\" on ${activity.javaClass.simpleName}") { shown(activity).any { it.contains(text) } }

    /** Taps the visible text view under [root] that shows exactly [text]. */
    private fun tapText(root: View, text: String) {
        frames()
        // A depth-first search that skips hidden subtrees and matches the trimmed text exactly,
        // returning the first hit in child order.
        fun find(view: View): View? = when {
            !view.isShown -> null
            view is TextView && view.text.toString().trim() == text -> view
            view is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        // On failure, the message lists every text under root to show what was there instead.
        val view = find(root) ?: throw AssertionError("no \"$text\" in ${UiRig.texts(root)}")
        // A row of a list takes the tap on the row itself.
        UiRig.tap(generateSequence(view) { it.parent as? View }.first { it.hasOnClickListeners() })
    }

    private fun dialogTexts(): List<String> {
        val dialog = ShadowDialog.getLatestDialog()
        // When no dialog is showing, an empty list comes back instead of an error, so tests can
        // assert that a text is absent.
        return if (dialog != null && dialog.isShowing) UiRig.texts(dialog.window!!.decorView) else emptyList()
    }

    /** The phone's location service has a fix at this place, and the app may use it. */
    private fun phoneAt(latitude: Double, longitude: Double) {
        // The fine location permission, both providers enabled and a GPS fix stamped with the
        // current time together give the app a readable position.
        shadowOf(AppRig.context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = shadowOf(AppRig.context.getSystemService(LocationManager::class.java))
        manager.setLocationEnabled(true)
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            time = System.currentTimeMillis()
        })
    }

    private fun openMapTab(): LaunchActivity {
        AppRig.trackingServiceOnBind()
        val launch = UiRig.launch().get()
        val tabs = launch.findViewById<BottomNavigationView>(R.id.bottom_navigation_view)!!
        // The map item is looked up inside the bottom navigation view and tapped as a user would.
        UiRig.tap(tabs.findViewById<View>(R.id.map_menu_item)!!)
        return launch
    }

    private fun openSearch(): SearchDestinationActivity {
        val launch = openMapTab()
        UiRig.tap(launch.findViewById<View>(R.id.location_search_bar)!!)
        return UiRig.follow(launch, SearchDestinationActivity::class.java).get()
    }

    /**
     * The position counts as known once a sticky LocationData event is on the default bus.
     */
    private fun awaitPosition() =
        AppRig.await("the position") { EventBus.getDefault().getStickyEvent(LocationData::class.java) != null }

    /** Whether any screen asked Android for a route detail screen since the last look. */
    private fun startedRouteDetails() = generateSequence { shadowOf(AppRig.context as Application).nextStartedActivity }
        .any { it.component?.className == RouteDetailMapActivity::class.java.name }

    private fun type(search: SearchDestinationActivity, text: String) {
        search.findViewById<EditText>(R.id.search_destination)!!.setText(text)
        // Idling after setText lets the search react to the new text before results are awaited.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun aFoundPlaceIsRoutedThenSavedToTheBackendAndListedUnderSavedRoutes() {
        val user = AppRig.signIn()
        // The fix is set before the tab opens, so the search has a place to start routes from.
        phoneAt(48.137, 11.575)
        val launch = openMapTab()
        UiRig.tap(launch.findViewById<View>(R.id.location_search_bar)!!)
        val search = UiRig.follow(launch, SearchDestinationActivity::class.java).get()
        awaitPosition()

        type(search, "Starnberg")
        awaitShown(search, "Hauptstraße, 1, Starnberg, Germany")
        tapText(search.window.decorView, "Hauptstraße, 1, Starnberg, Germany")

        val detail = UiRig.follow(search, RouteDetailMapActivity::class.java).get()
        // Choosing a result finishes the search screen.
        assertTrue(search.isFinishing)
        // 23.3 km (14.5 mi) in a straight line from Munich, ridden at the map stand-in's 18 km/h.
        awaitShown(detail, "14.5 mi, 1:17:44, 0 ft ascent")
        // Eco is the mode selected when the detail screen opens.
        assertTrue(detail.findViewById<View>(R.id.route_detail_mode_eco)!!.isSelected)

        UiRig.tap(detail.findViewById(R.id.route_detail_save_button)!!)
        // The name prompt is an appcompat AlertDialog; the first child of its custom panel is the
        // name field.
        val nameDialog = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
        (nameDialog.findViewById<ViewGroup>(android.support.v7.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText("To the lake")
        UiRig.tap(nameDialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE))
        awaitShown(detail, "Route saved.")
        // The route reached the server under the name typed into the prompt.
        assertTrue(AppRig.server.user(user.email).routes().any { it.get("name").asString == "To the lake" })

        UiRig.tap(launch.findViewById<View>(R.id.location_search_bar)!!)
        val again = UiRig.follow(launch, SearchDestinationActivity::class.java).get()
        tapText(again.window.decorView, "Saved routes")
        // A search reopened from the same launch lists the new route under Saved routes.
        awaitShown(UiRig.follow(again, SavedRoutesActivity::class.java).get(), "To the lake")
    }

    @Test
    fun aSearchWithoutResultsSaysSoAndAPlaceTooFarAwayIsRefused() {
        AppRig.signIn()
        phoneAt(48.137, 11.575)
        val search = openSearch()
        awaitPosition()

        type(search, "Atlantis")
        // Atlantis matches no place, so the empty-result text shows.
        awaitShown(search, "No results found.")

        type(search, "Hamburg")
        awaitShown(search, "Jungfernstieg, 7, Hamburg, Germany")
        // A query with results replaces the empty-result text.
        assertFalse(shown(search).contains("No results found."))
        tapText(search.window.decorView, "Jungfernstieg, 7, Hamburg, Germany")

        // Choosing the Hamburg place brings up the "Route too long" dialog, and no detail screen
        // starts.
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Route too long"))
        assertFalse(startedRouteDetails())
    }

    @Test
    fun homeOpensTheRouteHomeWhileWorkStaysOffWithoutAnAddress() {
        val user = AppRig.signIn()
        // The home address is set on the server profile and pulled in by a profile sync. The wait
        // makes sure the user manager holds it before the screen opens.
        AppRig.server.setProfile(user.email, "home_address", JsonParser.parseString(
            """{"street":"Seestraße","number":"4","city":"Starnberg","location":{"latitude":47.99,"longitude":11.34}}"""))
        AppRig.services.userManager.performSync(SyncType.USER_PROFILE)
        AppRig.await("the home address") { AppRig.services.userManager.currentUser?.homeAddress != null }
        phoneAt(48.137, 11.575)
        val search = openSearch()
        awaitPosition()

        // No work address was set, so the work button is disabled while the home button can be
        // tapped.
        assertFalse(search.findViewById<View>(R.id.work_location_button)!!.isEnabled)
        UiRig.tap(search.findViewById<View>(R.id.home_location_button)!!)

        val detail = UiRig.follow(search, RouteDetailMapActivity::class.java).get()
        // " ascent" ends the summary line of a calculated route, so finding it means the
        // calculation is done.
        awaitShown(detail, " ascent")
        assertTrue(shown(detail).contains("Home"))
    }

    @Test
    fun savedRoutesListTheBackendRoutesAndOpenOneWithinReach() {
        val user = AppRig.signIn()
        // Two routes are added, one starting near the phone's fix and one starting at 52.52,
        // 13.40. Both are synced into the local database before the list opens.
        AppRig.server.addRoute(user.email, JsonParser.parseString("""{"name":"Lake loop","type":"NAVIGATION",
            "distance":12000,"routing_profile":"ECO","created_on":"MOBILE","intermediate_destinations":[],
            "start":{"id":901,"latitude":48.00,"longitude":11.30},"destination":{"id":902,"latitude":48.02,"longitude":11.33}}""").asJsonObject)
        AppRig.server.addRoute(user.email, JsonParser.parseString("""{"name":"To the Alps","type":"NAVIGATION",
            "distance":700000,"routing_profile":"NICE","created_on":"MOBILE","intermediate_destinations":[],
            "start":{"id":903,"latitude":52.52,"longitude":13.40},"destination":{"id":904,"latitude":47.42,"longitude":10.98}}""").asJsonObject)
        AppRig.services.activityCache.performSync(SyncType.ROUTES)
        // Waiting on the local route count makes sure the list reads the synced routes and not an
        // empty table.
        AppRig.await("the routes") { AppRig.services.databaseHelper.allRoutes.size == 2 }
        phoneAt(48.137, 11.575)
        val search = openSearch()

        tapText(search.window.decorView, "Saved routes")
        val routes = UiRig.follow(search, SavedRoutesActivity::class.java).get()
        awaitShown(routes, "Lake loop")
        assertTrue(shown(routes).contains("To the Alps"))

        // Berlin to the Alps is more than 200 km: refused.
        tapText(routes.window.decorView, "To the Alps")
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Route too long"))
        assertFalse(startedRouteDetails())
        // The refusal dialog is dismissed so that the next tap reaches the list.
        ShadowDialog.getLatestDialog().dismiss()

        tapText(routes.window.decorView, "Lake loop")
        val detail = UiRig.follow(routes, RouteDetailMapActivity::class.java).get()
        awaitShown(detail, " ascent")
        assertTrue(shown(detail).contains("Lake loop"))
    }

    @Test
    fun aSavedLocationOpensTheRouteToIt() {
        val user = AppRig.signIn()
        // The destination is synced into the local database before the saved locations screen
        // reads it.
        AppRig.server.addDestination(user.email, "Lake house", 47.95, 11.35)
        AppRig.services.activityCache.performSync(SyncType.LOCATIONS)
        AppRig.await("the destination") { AppRig.services.databaseHelper.allDestinations.size == 1 }
        phoneAt(48.137, 11.575)
        val search = openSearch()
        awaitPosition()

        tapText(search.window.decorView, "Saved locations")
        val locations = UiRig.follow(search, SavedLocationsActivity::class.java).get()
        awaitShown(locations, "Lake house")
        tapText(locations.window.decorView, "Lake house")

        val detail = UiRig.follow(locations, RouteDetailMapActivity::class.java).get()
        awaitShown(detail, " ascent")
        assertTrue(shown(detail).contains("Lake house"))
    }

    @Test
    fun withoutAPositionAPlaceCannotBeRouted() {
        val user = AppRig.signIn()
        AppRig.server.addDestination(user.email, "Lake house", 47.95, 11.35)
        AppRig.services.activityCache.performSync(SyncType.LOCATIONS)
        AppRig.await("the destination") { AppRig.services.databaseHelper.allDestinations.size == 1 }
        // phoneAt is not called, so no position exists during this test.
        val search = openSearch()

        type(search, "Starnberg")
        awaitShown(search, "Hauptstraße, 1, Starnberg, Germany")
        tapText(search.window.decorView, "Hauptstraße, 1, Starnberg, Germany")
        // Without a start position, routing to a found place ends in the generic error, and no
        // detail screen opens.
        awaitShown(search, "Something went wrong. Please try again.")
        assertFalse(startedRouteDetails())

        // Emptying the query comes before the Saved locations entry is looked up and tapped.
        type(search, "")
        tapText(search.window.decorView, "Saved locations")
        val locations = UiRig.follow(search, SavedLocationsActivity::class.java).get()
        awaitShown(locations, "Lake house")
        tapText(locations.window.decorView, "Lake house")

        // The route waits for a position to start from: nothing is calculated yet.
        val detail = UiRig.follow(locations, RouteDetailMapActivity::class.java).get()
        awaitShown(detail, "Lake house")
        assertFalse(shown(detail).contains("Something went wrong. Please try again."))
        // Saving stays disabled while no route has been calculated.
        assertFalse(detail.findViewById<View>(R.id.route_detail_save_button)!!.isEnabled)
    }
}
