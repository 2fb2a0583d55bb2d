/*
 * Covers the login and search screens under Robolectric, with `restartApp()` run before each test.
 * Tests launch the app with or without a saved login, type into fields, and wait for asynchronous
 * results with `waitFor`. Search checks cover one row's fields, the no-results view, rerunning a
 * search from the history dialog, and two quick taps on the search button.
 */
package com.daltalio.lottracker

import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.daltalio.lottracker.jrspinner.JRSpinner
import com.daltalio.lottracker.main.app
import com.daltalio.lottracker.main.searchFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginSearchTest {
    @Before
    fun setUp() = restartApp()

    @Test
    fun startsOnLoginWithoutSavedLoginAndOnSearchWithOne() {
        // With no saved login, the app opens on the login screen.
        val first = launchApp()
        assertTrue(first.shown(R.id.login_username))
        assertFalse(first.shown(R.id.tvVehicleSearch))

        saveLogin()
        val again = launchApp()
        // Reaching the search screen happens asynchronously, so it is waited for rather than
        // asserted at once.
        waitFor("search screen") { again.shown(R.id.tvVehicleSearch) }
        assertFalse(again.shown(R.id.login_username))
    }

    @Test
    fun loginButtonEnablesWithFieldsAndGoodLoginOpensSearch() {
        val activity = launchApp()
        val button = activity.findViewById<Button>(R.id.login_login)
        // The button is enabled only while both username and password are non-empty; clearing
        // either disables it again.
        assertFalse(button.isEnabled)
        activity.type(R.id.login_username, "demo")
        assertFalse(button.isEnabled)
        activity.type(R.id.login_password, "demo123")
        assertTrue(button.isEnabled)
        activity.type(R.id.login_username, "")
        assertFalse(button.isEnabled)

        logIn(activity)
        waitFor("search screen") { activity.shown(R.id.tvVehicleSearch) }
        assertFalse(activity.shown(R.id.login_username))
        assertTrue(app.localObjects.passTimeUser.loggedIn)
    }

    @Test
    fun badPasswordShowsInvalidUserToast() {
        val activity = launchApp()
        logIn(activity, password = "wrong")
        // The toast arrives only after the server answers, so its presence is waited for first.
        waitFor("toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.login_invalid_user), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.shown(R.id.login_username))
        assertFalse(app.localObjects.passTimeUser.loggedIn)
    }

    @Test
    fun searchListsVehiclesOrNoResultsAndHistoryRunsAgain() {
        saveLogin()
        val activity = launchApp()
        waitFor("search screen") { activity.shown(R.id.tvVehicleSearch) }

        activity.searchFor("Ford F150") { activity.showsRows("36009190") }
        // single() fails unless the search returned exactly one row.
        val row = activity.resultRows().single()
        assertEquals("2019 Ford F150", row.text(R.id.tvVehicleTitle))
        assertEquals("Stock #: 4821", row.text(R.id.tvStockNumber))
        assertEquals("VIN: 1FTEW1EP5KFA36190", row.text(R.id.tvVIN))
        assertEquals("Color: Blue", row.text(R.id.tvColor))
        assertEquals("Serial Number: 36009190", row.text(R.id.tvSerial))

        activity.searchFor("Lamborghini") { activity.shown(R.id.flNoResults) }
        assertTrue(activity.shown(R.id.flNoResults))
        assertFalse(activity.shown(R.id.flList))

        activity.tap(R.id.spSearchHistory)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val items = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }
        // History entries are stored in lower case ("Ford F150" becomes "ford f150"); a missing
        // entry gives index -1 and the click fails.
        shadowOf(dialog).clickOnItem(items.indexOf("ford f150"))
        waitFor("history search") { activity.showsRows("36009190") }
        assertEquals("ford f150", activity.text(R.id.tvVehicleSearch))
        // After a pick, the search field holds the entry, while the spinner's own text goes back
        // to its label.
        assertTrue(searchFragment!!.view!!.findViewById<JRSpinner>(R.id.spSearchHistory).text.toString() == "Search History")

        // a second tap before the first search is back lists each vehicle once
        activity.type(R.id.tvVehicleSearch, "Ford")
        activity.findViewById<View>(R.id.ivSearchBlue).performClick()
        activity.findViewById<View>(R.id.ivSearchBlue).performClick()
        // Both searches run at the same time; the sleep plus the wait on the loading view let both
        // finish before the rows are counted. Three rows means each vehicle appears once.
        Thread.sleep(1500)
        waitFor("both searches") { !activity.shown(R.id.flLoading) }
        assertEquals(3, activity.findViewById<RecyclerView>(R.id.rvList).adapter!!.itemCount)
    }
}
