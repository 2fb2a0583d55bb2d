/*
 * Exercises PApplication's public calls under Robolectric against the local DealerServer, so every
 * result comes from that server's fixed demo data. setUp points the dealerServer setting at the
 * server before building a fresh PApplication, and tests that need a session replace it with one
 * logged in as demo at dealer 1001. Persistence is checked by calling start() again, which builds
 * a second PApplication from what the first saved, and reading the value back from it. Suspend
 * calls run inside runBlocking.
 */
package commonCode

import com.daltalio.lottracker.TestServer
import commonCode.application.PApplication
import commonCode.classes.Device
import commonCode.classes.Location
import commonCode.classes.Make
import commonCode.classes.TimeFunctions
import commonCode.classes.TimeZones
import commonCode.classes.Vehicle
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Duration
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.TimeZone

/** The common module's public calls, as the app makes them, against the stand-in dealer server. */
@RunWith(RobolectricTestRunner::class)
class CommonModuleTest {
    private lateinit var app: PApplication

    /** A new PApplication on the saved settings, as at an app start. */
    private fun start(): PApplication = PApplication().apply { initialize() }

    /**
     * The login also saves the session, which is why a later start() comes up logged in, as
     * logoutAndRestoringASavedLogin checks.
     */
    private fun loggedIn(): PApplication = start().apply { runBlocking { login("demo", "demo123", "1001") } }

    /**
     * Sorting makes the comparisons independent of the order the server returns vehicles in.
     */
    private fun serials(vehicles: List<Vehicle>) = vehicles.map { it.serialNumber }.sortedBy { it }

    @Before
    fun setUp() {
        // Sets the dealerServer property, starting the server on first use, before start() builds
        // the PApplication.
        TestServer.use()
        app = start()
    }

    @Test
    fun loginOkBadPasswordAndBadUser() {
        val results = mutableListOf<Long>()
        app.onLoginResponse = { results.add(it) }
        runBlocking {
            assertNull(app.login("demo", "wrong", "1001"))
            // An unknown user and, on the next line, an unknown dealer number both report
            // BAD_USER, as the expected list shows. Each failed attempt returns null.
            assertNull(app.login("nobody", "demo123", "1001"))
            assertNull(app.login("demo", "demo123", "2002"))
            assertFalse(app.localObjects.passTimeUser.loggedIn)
            // The user name is matched without regard to case, so DEMO logs in as demo.
            val user = app.login("DEMO", "demo123", "1001")!!
            assertEquals("API-KEY-DEMO-1001", user.API)
        }
        assertEquals(listOf(app.LOGIN_RESULT_BAD_PASSWORD, app.LOGIN_RESULT_BAD_USER, app.LOGIN_RESULT_BAD_USER, app.LOGIN_RESULT_OK), results)
        assertTrue(app.localObjects.passTimeUser.loggedIn)
        assertEquals("API-KEY-DEMO-1001", app.api)
        assertEquals("1001", app.localObjects.dealer.number)
    }

    @Test
    fun searchByEachKindOfTokenWithFavoriteFlags() = runBlocking {
        app = loggedIn()
        // This is marked before searching, so among the Ford results below only this serial
        // carries the favorite flag.
        app.addFavoriteVehicle("36009204")
        assertEquals(listOf("36009190"), serials(app.getVehicles("a36190")))                  // VIN tail
        assertEquals(listOf("36009225"), serials(app.getVehicles("36009225")))                // serial
        assertEquals(listOf("36009233"), serials(app.getVehicles("4870")))                    // stock
        assertEquals(listOf("36009190"), serials(app.getVehicles("Ford 2019")))               // make and year
        assertEquals(listOf("36009190"), serials(app.getVehicles("ford F150")))               // make and model
        assertEquals(listOf("36009233"), serials(app.getVehicles("Civic")))                   // model alone
        val fords = app.getVehicles("Ford")
        assertEquals(listOf("36009190", "36009204", "36009218"), serials(fords))
        assertEquals(listOf(false, true, false), fords.sortedBy { it.serialNumber }.map { it.isFavorite })
        // Favorite lookups filter by the search text, and an empty search returns every favorite.
        assertEquals(listOf("36009204"), serials(app.getFavoriteVehicles("Ford", false)))
        assertEquals(listOf("36009204"), serials(app.getFavoriteVehicles("")))
    }

    @Test
    fun favoritesAndSavedSearchesSurviveARestart() = runBlocking {
        app = loggedIn()
        // Honda and honda collapse into one lower-case entry, Ford is kept as ford, and the empty
        // search with true is not listed, so the saved list reads honda, ford.
        app.getVehicles("Honda")
        app.getVehicles("Ford")
        app.getVehicles("honda")
        app.getVehicles("", true)
        app.addFavoriteVehicle("36009190")
        app.addFavoriteVehicle("36009241")
        app.addFavoriteVehicle("36009190")
        app.removeFavoriteVehicle("36009241")
        val again = start()
        assertEquals(listOf("honda", "ford"), again.getSearchList().map { it.search })
        // isFavorite gives 0 for the one remaining favorite and -1 for a serial not saved. The
        // duplicate add left a single entry. Both are read from a fresh instance, so the adds and
        // removes were stored.
        assertEquals(0, again.isFavorite("36009190"))
        assertEquals(-1, again.isFavorite("36009241"))
        again.clearSavedSearchs()
        again.clearFavoriteVehicles()
        val third = start()
        assertTrue(third.getSearchList().isEmpty())
        assertEquals(-1, third.isFavorite("36009190"))
    }

    @Test
    fun mapTypeAndZoomLevelWithTheirText() {
        assertEquals("ROAD", app.getMapType())
        assertEquals(15, app.getMapZoomLevel())
        assertEquals("Street Level", app.returnZoomLevelText())
        app.setMapType("SATELLITE")
        app.setMapZoomLevel(10)
        val again = start()
        assertEquals("SATELLITE", again.getMapType())
        assertEquals("City Level", again.returnZoomLevelText())
        // With an argument the label is for that level rather than the saved one. 20 is Building
        // Level, and a level with no name, such as 12, gives an empty string.
        assertEquals("Building Level", again.returnZoomLevelText(20))
        assertEquals("", again.returnZoomLevelText(12))
    }

    @Test
    fun locateReportsTheNewLocationThenCompletedOrNoDevice() = runBlocking {
        app = loggedIn()
        // This is the newest known location id before locating, and the new location must have a
        // larger one.
        val before = app.getGPSLocation(Vehicle("36009190"))[0].nID!!
        val events = mutableListOf<Pair<Location, Int>>()
        app.onVehicleLocated = { location, status -> synchronized(events) { events.add(location to status) } }
        app.locateVehicle(Vehicle("36009190"))
        val statuses = synchronized(events) { events.map { it.second } }
        // Expected order: any number of SAME_LOCATION reports, exactly one NEW_LOCATION, then
        // COMPLETED last. The check below drops those last two before requiring SAME for the rest.
        assertEquals(app.LOCATED_COMPLETED, statuses.last())
        val found = events.single { it.second == app.LOCATED_NEW_LOCATION }.first
        assertTrue(found.nID!! > before)
        assertTrue(found.timeSince!!, found.timeSince!!.matches(Regex("Just now|\\d+ seconds? ago")))
        assertTrue(statuses.dropLast(2).all { it == app.LOCATED_SAME_LOCATION })

        events.clear()
        app.locateVehicle(Vehicle("36009225"))
        assertEquals(listOf(app.LOCATED_NO_DEVICE), events.map { it.second })

        // a device that returns no position is reported as the same location
        events.clear()
        // Here the per-device step is called directly. A device whose lookup yields no position
        // returns false and reports SAME_LOCATION once.
        assertFalse(app.doGPSLocation(1, Device("310260000009218"), Vehicle("36009218"), 0))
        assertEquals(listOf(app.LOCATED_SAME_LOCATION), events.map { it.second })
    }

    @Test
    fun gpsLocationNewestFirstWithTimeSinceAndHistory() = runBlocking {
        app = loggedIn()
        val locations = app.getGPSLocation(Vehicle("36009241"))
        assertEquals(listOf(5504L, 5503L, 5502L, 5501L), locations.map { it.nID })
        assertEquals("100 Example Road\nSampletown, CO 80000", locations[0].address)
        assertTrue(locations.all { it.timeSince!!.matches(Regex("\\d+ (hour|day)s? ago")) })
        assertTrue(app.getGPSLocation(Vehicle("36009225")).isEmpty())

        val history = app.getGPSLocationHistory(Vehicle("36009241"))
        // History leaves out the newest location, 5504, and keeps the rest newest first.
        assertEquals(listOf(5503L, 5502L, 5501L), history.map { it.nID })
        assertEquals("11/21/2026 3:33 PM", history[1].createdDate)
        assertTrue(history[1].timeSince!!.endsWith("days ago"))
    }

    @Test
    fun makesAndModelsChecks() = runBlocking {
        app.getMakes()
        assertTrue(app.checkMake("ford"))
        // A make matches without regard to case and from a prefix: Chevro is accepted, but Chev
        // and an unknown make are not.
        assertTrue(app.checkMake("Chevro"))
        assertFalse(app.checkMake("Chev"))
        assertFalse(app.checkMake("Tesla"))
        app.getModels("Ford")
        assertTrue(app.checkModel("mustang"))
        assertFalse(app.checkModel("Civic"))
    }

    @Test
    fun logoutAndRestoringASavedLogin() {
        loggedIn()
        val restored = start()
        assertTrue(restored.localObjects.passTimeUser.loggedIn)
        assertEquals("U1001-01", restored.localObjects.passTimeUser.passTimeUser!!.userId)
        assertEquals("1001", restored.localObjects.dealer.number)
        restored.logout()
        assertFalse(start().localObjects.passTimeUser.loggedIn)
    }

    @Test
    fun searchStringsAreParsedIntoTheirFields() = runBlocking {
        // Tokens fill make, model, year and serial in turn. The last token fills both vin and
        // stockNumber. When no make comes first, as in the next case, the first token goes to
        // model.
        val parsed = app.parseSearch("Ford F150 2019 36009190 A36190")
        assertEquals("Ford", parsed.make)
        assertEquals("F150", parsed.model)
        assertEquals("2019", parsed.year)
        assertEquals("36009190", parsed.serialNumber)
        assertEquals("A36190", parsed.vin)
        assertEquals("A36190", parsed.stockNumber)
        val vinFirst = app.parseSearch("A36190 Focus")
        assertEquals("A36190", vinFirst.model)
        assertEquals("", vinFirst.make)
        // With this makes list a two-word make matches as one. The trailing space is ignored, and
        // 4870 goes to stockNumber.
        app.makes.list = listOf(Make("Land Rover"))
        val twoWordMake = app.parseSearch("Land Rover Defender 4870 ")
        assertEquals("Land Rover", twoWordMake.make)
        assertEquals("Defender", twoWordMake.model)
        assertEquals("4870", twoWordMake.stockNumber)
    }

    @Test
    fun timeRules() {
        val time = TimeFunctions()
        // Only the largest whole unit is shown. 90061000 ms is 1 day, 1 hour, 1 minute and 1
        // second, yet it reads 1 day ago.
        assertEquals("1 day ago", time.returnDifferenceString(90061000))
        assertEquals("2 hours ago", time.returnDifferenceString(7200000))
        assertEquals("1 minute ago", time.returnDifferenceString(60000))
        // Units round down, so 59999 ms reads 59 seconds. Anything under a second, or negative,
        // reads Just now.
        assertEquals("59 seconds ago", time.returnDifferenceString(59999))
        assertEquals("Just now", time.returnDifferenceString(999))
        assertEquals("Just now", time.returnDifferenceString(-5000))

        // an event at 12:30 Mountain time, the latest one at least a minute ago
        val denver = ZoneId.of("America/Denver")
        val now = ZonedDateTime.now(denver)
        var event = now.withHour(12).withMinute(30).withSecond(0).withNano(0)
        if (event.isAfter(now.minusMinutes(1))) event = event.minusDays(1)
        // returnTimeSince reads a zone-less local time. The next check shows that the same instant
        // written in New York time with 2 gives the same text as Denver time with 0.
        val text = returnTimeSince(event.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")), 0, false)
        val minutes = Duration.between(event, now).toMinutes()
        // toMinutes rounds down, so adding half a minute puts the expected value inside the same
        // minute. For example, 95 minutes 20 seconds becomes 95 × 60000 + 30000 = 5730000 ms,
        // which reads 1 hour ago.
        assertEquals(time.returnDifferenceString(minutes * 60000 + 30000), text)
        val eastern = event.withZoneSameInstant(ZoneId.of("America/New_York"))
        assertEquals(text, returnTimeSince(eastern.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")), 2, false))

        val zones = TimeZones()
        assertEquals("US/Arizona", TimeZone.getTimeZone(zones.getFromOffset(-1).longIdentifier).id)
        assertEquals("America/Anguilla", TimeZone.getTimeZone(zones.getFromOffset(3).longIdentifier).id)
        // An offset with no zone, such as 42, falls back to America/Denver, as does the unknown
        // abbreviation XYZ below.
        assertEquals("America/Denver", zones.getFromOffset(42).longIdentifier)
        assertEquals("America/Chicago", zones["CST"].longIdentifier)
        assertEquals("US/Arizona", zones["MST"].longIdentifier)
        assertEquals("America/Denver", zones["XYZ"].longIdentifier)
    }
}
