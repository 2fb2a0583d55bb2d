/*
 * Covers the settings screen: the map type choice and its use by the next map, the zoom bar and
 * its label, confirming before clearing saved searches and favorites, logout, the support page's
 * version text and intents, and the dialog shown when the server cannot be reached. Each test
 * starts from `restartApp()`, and most begin logged in. Dialog questions are answered through
 * `answer`, which checks the title before clicking, so a different dialog fails the test. The
 * network test points the `dealerServer` property at a closed port, which works because the server
 * address is read on every request.
 */
package com.daltalio.lottracker

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.widget.SeekBar
import com.daltalio.lottracker.main.app
import com.daltalio.lottracker.main.googleMap
import com.daltalio.lottracker.main.vehicles
import com.google.android.gms.maps.GoogleMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Before
    fun setUp() = restartApp()

    /** Answers the question the latest dialog asks. */
    private fun answer(title: String, button: Int) {
        // Only the newest dialog is checked, so this must be called right after the tap that opens
        // it.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(title, shadowOf(dialog).title)
        dialog.getButton(button).performClick()
        // Waiting for the dialog to close keeps the next tap from reaching a screen that is still
        // covered.
        waitFor("dialog closed") { !dialog.isShowing }
    }

    @Test
    fun mapTypeIsMarkedAndUsedByTheNextMap() {
        val activity = launchLoggedIn()
        activity.tap(R.id.ivSearchSettings)
        // Road is marked at first, matching the AppSettings default "ROAD".
        assertTrue(activity.shown(R.id.ivRoadYes))
        assertTrue(activity.shown(R.id.ivSatelliteNo))
        activity.tap(R.id.flSatellite)
        assertTrue(activity.shown(R.id.ivSatelliteYes))
        assertFalse(activity.shown(R.id.ivRoadYes))
        activity.tap(R.id.back_arrow)
        // Once the settings screen is left, its marks are no longer shown.
        assertFalse(activity.shown(R.id.ivSatelliteYes))

        activity.openVehicle("36009233")
        // The map opened next reads the saved type, so it comes up as satellite.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, googleMap.mapType)
        activity.tap(R.id.ivMapSettings)
        activity.tap(R.id.flRoad)
        // The lookup is limited to settings_header, so the click reaches that header's back arrow
        // and not another view with the same id.
        activity.findViewById<android.view.View>(R.id.settings_header).findViewById<android.view.View>(R.id.back_arrow).performClick()
        waitFor("road map") { googleMap.mapType == GoogleMap.MAP_TYPE_NORMAL && activity.shown(R.id.location_vehicle_name) }
    }

    @Test
    fun zoomBarSetsTheZoomLevelAndItsLabel() {
        val activity = launchLoggedIn()
        activity.tap(R.id.ivSearchSettings)
        assertEquals("Zoom Level: 15.0 Street Level", activity.text(R.id.tvZoomLevel))
        val bar = activity.findViewById<SeekBar>(R.id.sbMapZoom)
        // Zoom is progress plus 8: progress 7 is zoom 15, 12 is 20, 4 is 12, and 2 is 10.
        assertEquals(7, bar.progress)
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 12, true)
        assertEquals("Zoom Level: 20.0 Building Level", activity.text(R.id.tvZoomLevel))
        assertEquals(20, app.getMapZoomLevel())
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 4, true)
        // Zoom 12 has no level name, so the label ends in a space.
        assertEquals("Zoom Level: 12.0 ", activity.text(R.id.tvZoomLevel))
        // Setting progress from code also calls the change listener, so the zoom is saved and the
        // label updated here too.
        bar.progress = 2
        assertEquals(10, app.getMapZoomLevel())
        assertEquals("Zoom Level: 10.0 City Level", activity.text(R.id.tvZoomLevel))
    }

    @Test
    fun clearingSavedSearchesAndFavoritesAsksFirst() {
        val activity = launchLoggedIn()
        activity.searchFor("Honda") { activity.showsRows("36009233") }
        activity.searchFor("Toyota") { activity.showsRows("36009241") }
        // The favorite is added through `app` directly, not through a row.
        app.addFavoriteVehicle("36009241")
        activity.tap(R.id.ivSearchSettings)

        activity.tap(R.id.bnClearSearch)
        answer("Clear Saved Searches?", DialogInterface.BUTTON_NEGATIVE)
        // Answering no keeps both saved searches.
        assertEquals(2, app.getSearchList().size)
        activity.tap(R.id.bnClearSearch)
        answer("Clear Saved Searches?", DialogInterface.BUTTON_POSITIVE)
        assertTrue(app.getSearchList().isEmpty())
        activity.tap(R.id.back_arrow)
        activity.tap(R.id.spSearchHistory)
        // After clearing, the history dialog lists nothing.
        assertEquals(0, ShadowAlertDialog.getLatestAlertDialog().listView.adapter.count)
        ShadowAlertDialog.getLatestAlertDialog().dismiss()

        activity.tap(R.id.ivSearchSettings)
        activity.tap(R.id.bnClearFavorites)
        answer("Clear Favorites?", DialogInterface.BUTTON_POSITIVE)
        activity.tap(R.id.back_arrow)
        activity.type(R.id.tvVehicleSearch, "")
        activity.tap(R.id.svFavorites)
        // With an empty search field and no favorites, the favorites search returns no vehicles;
        // the wait ends once loading is hidden.
        waitFor("favorites search") { vehicles.isEmpty() && !activity.shown(R.id.flLoading) }
        Thread.sleep(200)
        waitFor("prompt") { activity.shown(R.id.flText) }
        assertTrue(activity.resultRows().isEmpty())
        assertEquals(-1, app.isFavorite("36009241"))
    }

    @Test
    fun logoutReturnsToLoginAndARestartStaysLoggedOut() {
        val activity = launchLoggedIn()
        activity.tap(R.id.ivSearchSettings)
        activity.tap(R.id.tvLogout)
        answer("Logout?", DialogInterface.BUTTON_POSITIVE)
        waitFor("login screen") { activity.shown(R.id.login_username) }
        assertFalse(activity.shown(R.id.tvVehicleSearch))

        restartApp()
        // The logout is saved, so a restart still finds no login.
        assertFalse(app.localObjects.passTimeUser.loggedIn)
        val again = launchApp()
        assertTrue(again.shown(R.id.login_username))
    }

    @Test
    fun supportShowsVersionAndOpensMailChooserAndDialler() {
        val activity = launchLoggedIn()
        activity.tap(R.id.ivSearchSettings)
        activity.tap(R.id.SettingsSupport)
        assertEquals("Lot Tracker v1.0.0", activity.text(R.id.tvApplicationVersion))

        activity.tap(R.id.tvSupportEmail)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the mail intent in EXTRA_INTENT.
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())

        activity.tap(R.id.tvSupportPhone)
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:15555550100", dial.dataString)
        // From here Robolectric throws ActivityNotFoundException when no activity handles an
        // intent, so the next tap checks that the app keeps showing the support page instead of
        // failing.
        shadowOf(activity.application).checkActivities(true)
        activity.tap(R.id.tvSupportPhone)
        assertTrue(activity.shown(R.id.tvApplicationVersion))

        activity.tap(R.id.back_arrow)
        waitFor("settings again") { activity.shown(R.id.tvZoomLevel) }
    }

    @Test
    fun networkProblemShowsTheDialogAndHidesTheLoadingView() {
        val activity = launchLoggedIn()
        activity.searchFor("Honda") { activity.showsRows("36009233") }
        // Binding port 0 takes a free port, and closing the socket right away leaves nothing
        // listening there, so connections to it fail.
        val closed = java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        // The server address is read on every request, so this redirects the next search at once.
        System.setProperty("dealerServer", "http://${java.net.InetAddress.getLoopbackAddress().hostAddress}:$closed/")
        activity.type(R.id.tvVehicleSearch, "Toyota")
        activity.tap(R.id.ivSearchBlue)
        waitFor("network dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals("Potential Network Issue", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // After the failure, the loading view is gone and the no-results view shows in place of
        // the last search's rows.
        waitFor("loading hidden and no rows of the last search") { !activity.shown(R.id.flLoading) && activity.shown(R.id.flNoResults) }
        assertTrue(activity.resultRows().isEmpty())
    }
}
