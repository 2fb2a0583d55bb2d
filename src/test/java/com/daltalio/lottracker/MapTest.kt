/*
 * Covers the vehicle map screen: the last-location bubble, locate, the history list and history
 * map, handing a position to a maps app, and favorites. Each test starts from `restartApp()` and a
 * logged-in launch. It then opens vehicles whose server data differ: one has a location, one
 * returns none, one has a history, and one has only its current position. Results come back
 * asynchronously, so most checks wait on visible views or on the shared `location`, `marker` and
 * `vehicle` values. The favorites test restarts the app to check that favorites are still there.
 */
package com.daltalio.lottracker

import android.content.Intent
import android.os.Looper
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.daltalio.lottracker.historymap.replaceHistoryMapFragment
import com.daltalio.lottracker.main.app
import com.daltalio.lottracker.main.location
import com.daltalio.lottracker.main.marker
import com.daltalio.lottracker.main.vehicle
import com.google.android.gms.maps.SupportMapFragment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MapTest {
    @Before
    fun setUp() = restartApp()

    /**
     * Matches "Just now" or a count with a singular or plural unit, such as "1 minute ago" or "5
     * hours ago".
     */
    private val timeSince = Regex("Just now|\\d+ (second|minute|hour|day)s? ago")

    @Test
    fun openingAVehicleShowsItsLastLocationOrTheNoLocationToast() {
        val activity = launchLoggedIn()
        activity.openVehicle("36009233")
        assertEquals("2017 Honda Civic", activity.text(R.id.location_vehicle_name))
        assertEquals("100 Example Road\nSampletown, CO 80000", activity.text(R.id.location_address))
        assertEquals("12.4 Volts, Stationary", activity.text(R.id.location_voltage_speed))
        // The text depends on the current clock, so only its form is checked.
        assertTrue(activity.text(R.id.location_last_located).matches(timeSince))
        assertEquals(39.70570, marker!!.customMarker.position.latitude, 1e-9)

        activity.tap(R.id.back_arrow)
        waitFor("search screen") { activity.shown(R.id.tvVehicleSearch) }
        activity.searchFor("36009218") { activity.showsRows("36009218") }
        activity.row("36009218").performClick()
        waitFor("toast") { ShadowToast.getTextOfLatestToast() != null }
        // This vehicle returns no location, so the app shows the toast and stays on the search
        // screen.
        assertEquals("That device is not returning location information.", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.shown(R.id.tvVehicleSearch))
    }

    @Test
    fun locateMovesTheMarkerToTheDevicesNewPosition() {
        val activity = launchLoggedIn()
        activity.openVehicle("36009190")
        // Remembers the current position's nID; a locate counts as done only when a position with
        // a larger nID arrives.
        val before = location.nID!!
        activity.tap(R.id.get_location_image_view)
        // The progress view shows as soon as the tap is handled, before any answer comes back.
        assertTrue(activity.shown(R.id.location_progress))
        waitFor("new position") { location.nID!! > before && !activity.shown(R.id.location_progress) }
        assertEquals(location.latitude!!, marker!!.customMarker.position.latitude, 1e-9)
        // The actual text is the failure message, so a mismatch shows what was displayed.
        assertTrue(activity.text(R.id.location_last_located), activity.text(R.id.location_last_located).matches(Regex("Just now|\\d+ seconds? ago")))
    }

    @Test
    fun historyListsPastPositionsAndShowsOneOnTheHistoryMapAndBackGoesUp() {
        val activity = launchLoggedIn()
        activity.openVehicle("36009241")
        activity.tap(R.id.location_history_image_view)
        val list = { activity.findViewById<RecyclerView>(R.id.history_recyclerview) }
        // list() looks the view up on every call, because the list can be rebuilt while the test
        // waits for its three rows.
        waitFor("history list") { list() != null && list().childCount == 3 }
        val first = list().getChildAt(0)
        assertEquals("11/30/2026 10:10 AM", first.text(R.id.location_history_header_textview))
        assertEquals("100 Example Road\nSampletown, CO 80000", first.text(R.id.location_history_address_textview))
        assertEquals("12.6 Volts", first.text(R.id.location_history_heading_textview))

        // After leaving and coming back, the rows must still respond to clicks.
        leaveAndComeBack()

        list().getChildAt(1).performClick()
        waitFor("history map bubble") { activity.shown(R.id.history_vehicle_name) }
        assertEquals("2022 Toyota Camry", activity.text(R.id.history_vehicle_name))
        assertEquals("77 Sample Parkway\nDemo City, CO 80002", activity.text(R.id.history_address))
        assertEquals("14.0 Volts, 41 MPH", activity.text(R.id.history_voltage_speed))

        activity.onBackPressed()
        waitFor("history list again") { list() != null && list().childCount == 3 && !activity.shown(R.id.history_vehicle_name) }
        list().getChildAt(1).performClick()
        waitFor("history map again") { activity.shown(R.id.history_vehicle_name) }
        // Collects the top-level fragments and their children; opening the history map a second
        // time must leave exactly one map fragment, not add another.
        val fragments = activity.supportFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments }
        assertEquals(1, fragments.count { it is SupportMapFragment })
        activity.onBackPressed()
        waitFor("history list again") { list() != null && list().childCount == 3 && !activity.shown(R.id.history_vehicle_name) }
        // Each back press goes up one level: history list, then vehicle map, then search, which
        // still holds the serial that was searched for.
        activity.onBackPressed()
        waitFor("map again") { activity.shown(R.id.location_vehicle_name) }
        activity.onBackPressed()
        waitFor("search again") { activity.shown(R.id.tvVehicleSearch) && activity.showsRows("36009241") }
        assertEquals("36009241", activity.text(R.id.tvVehicleSearch))
    }

    @Test
    fun historyMapShowsTheGivenPositionAndMovesTheMarkerAndCirclesToTheNext() {
        val activity = launchLoggedIn()
        activity.openVehicle("36009241")
        // runBlocking lets the test thread call the suspending history fetch directly.
        val history = runBlocking { app.getGPSLocationHistory(vehicle) }
        val historyMap = replaceHistoryMapFragment(R.id.map_fragment, history[1])
        waitFor("history map bubble") { activity.shown(R.id.history_vehicle_name) }
        assertEquals("77 Sample Parkway\nDemo City, CO 80002", activity.text(R.id.history_address))

        historyMap.setMarkerLocation(history[0])
        // Runs the work posted to the main looper so the marker move has happened before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val moved = historyMap.mapMarker
        assertEquals(history[0].latitude!!, moved.customMarker.position.latitude, 1e-9)
        assertEquals(history[0].latitude!!, moved.uncertaintyCircle.center.latitude, 1e-9)
        assertEquals(history[0].latitude!!, moved.uncertaintyRing.center.latitude, 1e-9)
        // The ring's radius is twice the uncertainty; for example, an uncertainty of 10 gives a
        // radius of 20.
        assertEquals(history[0].GPSUncertainty!! * 2, moved.uncertaintyRing.radius, 1e-9)
    }

    @Test
    fun historyOfAVehicleWithOnlyItsCurrentPositionSaysNoHistory() {
        val activity = launchLoggedIn()
        activity.openVehicle("36009204")
        activity.tap(R.id.location_history_image_view)
        // A history holding only the current position counts as no history.
        waitFor("no history") { activity.shown(R.id.history_no_history_items) }
    }

    @Test
    fun tappingTheBubbleHandsThePositionToAMapsApp() {
        val activity = launchLoggedIn()
        activity.openVehicle("36009233")
        activity.tapBubble(R.id.location_address)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The destination is latitude and longitude joined by a comma, written without trailing
        // zeros, so 39.70570 becomes 39.7057.
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=39.7057,-105.12921", intent.dataString)
    }

    @Test
    fun favoritesFromTheRowAndTheMapStarAreListedAndKept() {
        val activity = launchLoggedIn()
        activity.searchFor("Ford") { activity.showsRows("36009190", "36009204", "36009218") }
        val focus = activity.row("36009204")
        focus.findViewById<ImageView>(R.id.ivNoFavorite).performClick()
        // Tapping the empty star on a row shows the filled star on that same row.
        assertTrue(focus.findViewById<ImageView>(R.id.ivFavorite).isShown)

        activity.tap(R.id.svFavorites)
        waitFor("favorites list") { activity.showsRows("36009204") }
        // The second tap on the favorites switch turns the favorites view off again.
        activity.tap(R.id.svFavorites)

        activity.openVehicle("36009233")
        assertTrue(activity.shown(R.id.ivMapNoFavorite))
        activity.tap(R.id.flFavorite)
        assertTrue(activity.shown(R.id.ivMapFavorite))

        restartApp()
        // Favorites are written to Settings whenever they change, so both serials survive the
        // restart.
        assertTrue(app.isFavorite("36009204") > -1)
        assertTrue(app.isFavorite("36009233") > -1)
        val again = launchApp()
        waitFor("search screen") { again.shown(R.id.tvVehicleSearch) }
        again.tap(R.id.svFavorites)
        waitFor("favorites after a restart") { again.showsRows("36009204", "36009233") }
        // Every favorite row shows the filled star, and no row shows the empty one.
        assertFalse(again.resultRows().any { it.findViewById<ImageView>(R.id.ivNoFavorite).isShown })
    }
}
