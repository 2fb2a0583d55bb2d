/*
 * Drives CommonModuleTestActivity one button at a time against the server that `TestServer.use()`
 * sets up, and checks the results through the shared `app` and the "commonApi" log tag. A fresh
 * PApplication is assigned to `app` before the activity is built, so the activity works against
 * that instance. The first test covers map settings, searches, favorites and locate. The second
 * taps buttons that have no vehicle to act on and checks that the screen stays empty.
 */
package com.daltalio.lottracker

import com.daltalio.lottracker.commonmoduletest.CommonModuleTestActivity
import com.daltalio.lottracker.commonmoduletest.app
import commonCode.application.PApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CommonModuleTestActivityTest {
    @Test
    fun eachButtonDoesWhatItsCommentSays() {
        TestServer.use()
        app = PApplication()
        val activity = Robolectric.buildActivity(CommonModuleTestActivity::class.java).setup().get()
        // These differ from the AppSettings defaults ("ROAD", 15), so the activity's setup must
        // have written them.
        assertEquals("SATELLITE", app.getMapType())
        assertEquals(20, app.getMapZoomLevel())

        activity.type(R.id.textVehicle, "Ford F150")
        activity.tap(R.id.btnvehicle)
        waitFor("getVehicles") { activity.text(R.id.textview).isNotEmpty() }
        // The search can answer with either of two serials, so both are accepted.
        assertTrue(activity.text(R.id.textview) in listOf("36009190", "47011319"))

        activity.type(R.id.textVehicle, "Honda")
        activity.tap(R.id.btnMain)
        waitFor("vehicles loaded") { activity.vehicles.size == 3 && activity.text(R.id.textview) == activity.vehicles[0].serialNumber }

        activity.type(R.id.textVehicle, "1")
        activity.tap(R.id.button)
        // Typing "1" and tapping makes vehicles[1] a favorite; isFavorite gives its position in
        // the favorites list, and 0 means it was added first.
        assertEquals(0, app.isFavorite(activity.vehicles[1].serialNumber!!))
        activity.type(R.id.textVehicle, "0")
        activity.tap(R.id.button)

        activity.type(R.id.textVehicle, "Honda")
        // The text is cleared so the next wait only passes once the favorites result has been
        // written.
        activity.findViewById<android.widget.TextView>(R.id.textview).text = ""
        activity.tap(R.id.favorites)
        waitFor("getFavoriteVehicles") { activity.text(R.id.textview).isNotEmpty() }
        // Only vehicles[0] and vehicles[1] were made favorites, so the text must be one of their
        // serials.
        assertTrue(activity.text(R.id.textview) in activity.vehicles.take(2).map { it.serialNumber })

        activity.tap(R.id.button2)
        assertEquals(-1, app.isFavorite(activity.vehicles[0].serialNumber!!))
        assertEquals(0, app.isFavorite(activity.vehicles[1].serialNumber!!))
        activity.tap(R.id.button3)
        // After button3, vehicles[1] is no longer a favorite either.
        assertEquals(-1, app.isFavorite(activity.vehicles[1].serialNumber!!))

        ShadowLog.clear()
        activity.tap(R.id.location)
        val logged = { ShadowLog.getLogsForTag("commonApi").map { it.msg } }
        waitFor("locate completed") { logged().contains("3") }
        assertTrue(logged().any { it.startsWith("SMS Response: ") && it.contains("Sent") })
        // The range starts at 0, so a missing "0" (indexOf gives -1) fails; "0" must also be
        // logged before "3".
        assertTrue(logged().indexOf("0") in 0 until logged().indexOf("3"))
    }

    @Test
    fun buttonsWithNoVehicleToUseLeaveTheScreenAsItIs() {
        TestServer.use()
        app = PApplication()
        val activity = Robolectric.buildActivity(CommonModuleTestActivity::class.java).setup().get()
        activity.tap(R.id.button2)
        activity.type(R.id.textVehicle, "first")
        activity.tap(R.id.button)
        activity.type(R.id.textVehicle, "4")
        activity.tap(R.id.button)

        activity.type(R.id.textVehicle, "Lamborghini")
        for ((searches, button) in listOf(1 to R.id.btnvehicle, 2 to R.id.btnMain)) {
            activity.tap(button)
            val logged = { ShadowLog.getLogsForTag("commonApi").map { it.msg } }
            // Each loop pass adds one SearchMake post, so the count is 1 after the first button
            // and 2 after the second; the last log line must be the empty response.
            waitFor("empty search") { logged().count { it.startsWith("[POST] -> SearchMake") } == searches && logged().last() == "[POST:RESPONSE] -> []" }
            // The sleep gives the UI time to handle the response after it is logged and before the
            // screen is checked.
            Thread.sleep(200)
            waitFor("screen") { true }
        }
        assertEquals("", activity.text(R.id.textview))
        assertTrue(activity.vehicles.isEmpty())
    }
}
