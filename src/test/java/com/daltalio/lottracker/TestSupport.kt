package com.daltalio.lottracker

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daltalio.lottracker.main.MainActivity
import com.daltalio.lottracker.main.app
import com.daltalio.lottracker.main.gMapFragment
import com.daltalio.lottracker.main.isFavorites
import com.daltalio.lottracker.main.loginFragment
import com.daltalio.lottracker.main.marker
import com.daltalio.lottracker.main.search
import com.daltalio.lottracker.main.searchDone
import com.daltalio.lottracker.main.searchFragment
import com.daltalio.lottracker.main.vehicles
import commonCode.application.PApplication
import dealerserver.DealerServer
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.time.Duration

/** The stand-in dealer server, started once for the test run; the app finds it through the setting. */
object TestServer {
    /**
     * The server starts on first use and stays up for the whole test run, so every test shares it
     * and the data it holds. The URL reads the port back from the server rather than fixing one.
     */
    val server: DealerServer by lazy { DealerServer(0).start() }

    fun use() {
        // This is set before each new PApplication is created, so an app that is started after it
        // uses this address.
        System.setProperty("dealerServer", "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.port}/")
    }
}

/** Runs the main looper (and its clock) until done() holds; background work goes on meanwhile. */
fun waitFor(what: String, done: () -> Boolean) {
    // A 20 s limit, so a screen that never arrives fails the test instead of hanging it.
    val end = System.currentTimeMillis() + 20000
    while (!done()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        // idleFor moves the paused looper clock on by 50 ms, so delayed posts run. The real sleep
        // gives background threads time to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
    // Runs what the last step posted before done() became true.
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * A new process starts with fresh top-level state; Robolectric keeps it between tests, so each
 * test starts the way the app does: a new PApplication, initialized from the saved settings.
 */
fun restartApp() {
    TestServer.use()
    // The app is replaced before the globals are cleared, so no screen or search from an earlier
    // test carries over.
    app = PApplication()
    app.initialize()
    gMapFragment = null; searchFragment = null; loginFragment = null; marker = null
    vehicles = listOf(); search = ""; isFavorites = false; searchDone = false
}

/** Saves a login as a user's earlier session would have. */
fun saveLogin(user: String = "demo", password: String = "demo123", dealer: String = "1001") {
    // Restarting first sends the login to the test server from clean state. Restarting again means
    // the launch finds only what was saved, as in a new process.
    restartApp()
    runBlocking { app.login(user, password, dealer) }
    restartApp()
}

/** Launches the app the way the launcher does: the manifest's MAIN/LAUNCHER activity. */
fun launchApp(): MainActivity {
    val context = RuntimeEnvironment.getApplication()
    // Fails here if the manifest declares no launcher activity.
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    // Throws if the launcher activity is not a MainActivity.
    val launcher = Class.forName(intent.component!!.className).asSubclass(MainActivity::class.java)
    controller = Robolectric.buildActivity(launcher, intent).setup()
    shadowOf(Looper.getMainLooper()).idle()
    return controller.get()
}

/**
 * Set by launchApp. leaveAndComeBack needs launchApp to have run first.
 */
lateinit var controller: ActivityController<out MainActivity>

/** The user leaves the app and comes back: Android saves the screen's state, which must parcel. */
fun leaveAndComeBack() {
    val state = Bundle()
    controller.pause().stop().saveInstanceState(state)
    // Throws if the saved state holds something that cannot be parceled, which fails the test.
    Parcel.obtain().writeBundle(state)
    controller.restart().resume()
    shadowOf(Looper.getMainLooper()).idle()
}

fun Activity.type(id: Int, text: String) {
    // Nothing is idled here, so work posted by text watchers runs at the next tap or wait.
    findViewById<EditText>(id).setText(text)
}

fun Activity.tap(id: Int) {
    findViewById<View>(id).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun Activity.shown(id: Int): Boolean {
    // Null when the id is not in the current layout.
    val v: View? = findViewById(id)
    return v != null && v.isShown
}

/** Logs in through the login screen as a user does and waits for the search screen. */
fun logIn(activity: Activity, user: String = "demo", password: String = "demo123", dealer: String = "1001") {
    activity.type(R.id.login_username, user)
    activity.type(R.id.login_password, password)
    activity.type(R.id.login_dealernumber, dealer)
    activity.tap(R.id.login_login)
}

/** Types a search and taps the search button, then waits until the screen shows the awaited result. */
fun Activity.searchFor(text: String, shows: () -> Boolean) {
    type(R.id.tvVehicleSearch, text)
    tap(R.id.ivSearchBlue)
    // The loading overlay must be gone too, so rows left from the previous search are not taken
    // for the result.
    waitFor("search results for $text") { !shown(R.id.flLoading) && shows() }
}

/** Waits for the rows of exactly these serial numbers. */
fun Activity.showsRows(vararg serials: String) = resultRows().map { it.text(R.id.tvSerial).removePrefix("Serial Number: ") }.sorted() == serials.sorted()

/** The rows the search list shows. */
fun Activity.resultRows(): List<View> {
    val list = findViewById<RecyclerView>(R.id.rvList)
    // A hidden list counts as showing no rows.
    if (list == null || !list.isShown) return listOf()
    // Only rows the RecyclerView has laid out, so rows scrolled off screen are missed.
    return (0 until list.childCount).map { list.getChildAt(it) }
}

fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

/**
 * Throws NoSuchElementException when no shown row has this serial.
 */
fun Activity.row(serial: String): View = resultRows().first { it.text(R.id.tvSerial) == "Serial Number: $serial" }

/** Logs in from a saved login, launches the app and waits for the search screen. */
fun launchLoggedIn(): MainActivity {
    saveLogin()
    val activity = launchApp()
    waitFor("search screen") { activity.shown(R.id.tvVehicleSearch) }
    return activity
}

/** Searches for a vehicle, taps its row and waits for the map with its info bubble. */
fun Activity.openVehicle(serial: String) {
    searchFor(serial) { showsRows(serial) }
    row(serial).performClick()
    waitFor("map bubble of $serial") { shown(R.id.location_vehicle_name) }
}

/** Taps the view, or the nearest parent that takes taps (the map's info bubble takes them on its root). */
fun Activity.tapBubble(id: Int) {
    var v: View = findViewById(id)
    // Throws ClassCastException when the climb passes the root without finding a click listener.
    while (!v.hasOnClickListeners()) v = v.parent as View
    v.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
