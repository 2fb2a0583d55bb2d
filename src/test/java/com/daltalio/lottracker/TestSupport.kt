package com.daltalio.lottracker

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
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
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.time.Duration

/** The stand-in dealer server, started once for the test run; the app finds it through the setting. */
object TestServer {
    val server: DealerServer by lazy { DealerServer(0).start() }

    fun use() {
        System.setProperty("dealerServer", "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.port}/")
    }
}

/** Runs the main looper (and its clock) until done() holds; background work goes on meanwhile. */
fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20000
    while (!done()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * A new process starts with fresh top-level state; Robolectric keeps it between tests, so each
 * test starts the way the app does: a new PApplication, initialized from the saved settings.
 */
fun restartApp() {
    TestServer.use()
    app = PApplication()
    app.initialize()
    gMapFragment = null; searchFragment = null; loginFragment = null; marker = null
    vehicles = listOf(); search = ""; isFavorites = false; searchDone = false
}

/** Saves a login as a user's earlier session would have. */
fun saveLogin(user: String = "demo", password: String = "demo123", dealer: String = "1001") {
    restartApp()
    runBlocking { app.login(user, password, dealer) }
    restartApp()
}

/** Launches the app the way the launcher does: the manifest's MAIN/LAUNCHER activity. */
fun launchApp(): MainActivity {
    val context = RuntimeEnvironment.getApplication()
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    val launcher = Class.forName(intent.component!!.className).asSubclass(MainActivity::class.java)
    val activity = Robolectric.buildActivity(launcher, intent).setup().get()
    shadowOf(Looper.getMainLooper()).idle()
    return activity
}

fun Activity.type(id: Int, text: String) {
    findViewById<EditText>(id).setText(text)
}

fun Activity.tap(id: Int) {
    findViewById<View>(id).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun Activity.shown(id: Int): Boolean {
    val v: View? = findViewById(id)
    return v != null && v.isShown
}
