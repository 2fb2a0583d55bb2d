/*
 * MainActivity stores itself, its context and its fragment manager in GSettings and in the
 * top-level vars below, then shows either the login frame or the search screen depending on the
 * stored login flag. It also registers API callbacks: a login result switches frames on the UI
 * thread, and any request failure opens a shared network error dialog. The top-level vars hold
 * app-wide state, such as the current fragments, the selected vehicle, device and location, and
 * the last search. The top-level helpers find views through `activity`, so onCreate must have run
 * before any of them is called.
 */
package com.daltalio.lottracker.main

import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.play.core.review.ReviewManagerFactory
import com.daltalio.lottracker.R
import com.daltalio.lottracker.gsettings.GSettings
import com.daltalio.lottracker.gsettings.hideKeyboard
import com.daltalio.lottracker.gsettings.hideSplashAnimator
import com.daltalio.lottracker.gsettings.showSplashAnimator
import com.daltalio.lottracker.search.loadSearchFragment
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.fragment.app.FragmentTransaction
import com.google.android.gms.maps.GoogleMap
import com.daltalio.lottracker.login.LoginFragment
import com.daltalio.lottracker.login.loadLoginFragment
import com.daltalio.lottracker.map.MyMapFragment
import com.daltalio.lottracker.mapmarker.MapMarker
import com.daltalio.lottracker.search.SearchFragment
import com.daltalio.lottracker.settings.SettingsFragment
import com.daltalio.lottracker.support.SupportFragment
import commonCode.application.PApplication
import commonCode.classes.Device
import commonCode.classes.Location
import commonCode.classes.Vehicle

class MainActivity : AppCompatActivity()
{
    /**
     * Back is handled only by the map fragment's goBack; super is not called, so with no map
     * fragment the press does nothing.
     */
    override fun onBackPressed()
    {
        gMapFragment?.goBack()
    }

    override fun onStart()
    {
        super.onStart()
        // Hides the soft keyboard from the main frame each time the activity becomes visible.
        val frameLayout = findViewById<FrameLayout>(R.id.mainframe)
        frameLayout.hideKeyboard()
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        // The globals are set before anything else so that showLogin, loadSearchFragment and the
        // settings helpers can reach views and the fragment manager through them.
        activity = this
        GSettings.activity = this
        GSettings.context = this
        GSettings.supportFragmentManager = supportFragmentManager

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        showSplashAnimator()

        app.apiServices.commonApi.onConsoleEvent = { message: String? -> Log.i("commonApi", message) }

        // The handler switches to runOnUiThread before touching views. LOGIN_RESULT_OK hides the
        // login frame and loads the search fragment; any other result only shows a toast and
        // leaves the login frame up.
        app.onLoginResponse = { result: Long ->

            runOnUiThread {
                if (result == app.LOGIN_RESULT_OK)
                {
                    showLogin(false)
                    loadSearchFragment(this)
                }
                else
                {
                    Toast.makeText(GSettings.context,resources.getString(R.string.login_invalid_user), Toast.LENGTH_LONG).show()
                }
            }

        }

        // Both branches hide the splash; the search fragment is loaded only when the stored user
        // is already logged in.
        if (!app.localObjects.passTimeUser.loggedIn)
        {
            showLogin(true)
            hideSplashAnimator()
        }
        else {
            showLogin(false)
            hideSplashAnimator()
            loadSearchFragment(this)
        }

        // The error code and status are ignored; error, exception, no-data and timeout callbacks
        // all show the same dialog.
        app.apiServices.commonApi.onRequestError = { error: Int, status: String? ->

            showNetworkErrorDialog()

        }

        app.apiServices.commonApi.onRequestException = {

            showNetworkErrorDialog()

        }

        app.apiServices.commonApi.onRequestNoData = {

            showNetworkErrorDialog()

        }

        app.apiServices.commonApi.onRequestTimeout = {

            showNetworkErrorDialog()

        }

    }

    override fun onResume()
    {
        super.onResume()

        val googleFlowManager = ReviewManagerFactory.create(this)
        val request = googleFlowManager.requestReviewFlow()
        request.addOnCompleteListener {
                request ->
            if (request.isSuccessful)
            {
                val reviewInfo = request.result
            }
        }
    }

    fun showNetworkErrorDialog()
    {
        // The request callbacks arrive off the main thread; the dialog and views need the UI thread.
        runOnUiThread {
            try
            {
                // searchFragment may be null; the exception from !! is swallowed so the dialog
                // still shows.
                searchFragment!!.showLoading(false)
            }
            catch (e: Exception)
            {
            }

            val builder = AlertDialog.Builder(activity)
            builder.setMessage("There appears to be a network problem,\nplease check your network settings\nand try again.")
                .setCancelable(true).setPositiveButton("Ok") {
                        dialog, id -> dialog.dismiss()
                }

            val alert = builder.create()
            alert.setTitle("Potential Network Issue")
            alert.show()

        }
    }
}

var gMapFragment: MyMapFragment? = null                         // the map fragment
var loginFragment: LoginFragment? = null                        // login fragment
lateinit var googleMap: GoogleMap                               // the Google Map data object
var marker: MapMarker? = null                                   // a specific stop's map marker
var searchDone = false                                          // have we completed a search already
var searchFragment: SearchFragment? = null                      // the search fragment
var toast: Toast? = null
/**
 * Replaced by the running MainActivity in onCreate; every view lookup in the helpers below goes
 * through it.
 */
var activity = Activity()                                        // our main activity
var app = PApplication()
var vehicle = Vehicle()                                         // currently selected vehicle
var device = Device()                                           // currently selected device
var location = Location()                                       // current location stop
var vehicles: List<Vehicle> = listOf()                            // list of vehicles
var search: String = ""                                         // last search
var isFavorites: Boolean = false                                // search favorites?
var savedList: Array<String> = arrayOf()                              // saved list
var toastList: MutableList<Toast> = mutableListOf()

/**
 * Builds a Google Maps directions URL from the two strings as given, e.g. "40.1" and "-75.2" give
 * destination=40.1,-75.2, and opens it with ACTION_VIEW.
 */
fun showExternalDirections(context: Context, latitude: String, longitude: String)
{
	val intentUri: Uri = Uri.parse("https://www.google.com/maps/dir/?api=1&" + "destination=$latitude,$longitude")
	val mapIntent = Intent(Intent.ACTION_VIEW, intentUri)
	context.startActivity(mapIntent)
}

val mapType: Int
	get()
{
	// Only the exact string "SATELLITE" selects satellite tiles; any other value falls back to the
	// normal map.
	return when (app.getMapType())
	{
		"SATELLITE" -> GoogleMap.MAP_TYPE_SATELLITE
		else -> GoogleMap.MAP_TYPE_NORMAL
	}
}

/**
 * Missing parts are dropped together with their leading space, e.g. year 2019, make "ford", model
 * "F-150" gives "2019 Ford F-150", while a null make gives "2019 F-150". Only the make is
 * capitalized.
 */
fun getVehicleName(_vehicle: Vehicle = vehicle): String
{
	val make = _vehicle.make
	val model = _vehicle.model
	return "${_vehicle.year.toString()}${if (make != null) " ${make.capitalize()}" else ""}${if (model != null) " $model" else ""}"
}

/**
 * true shows only the login frame and loads the login fragment. false shows only the main frame,
 * removes any login fragment, and clears the reference so a later login loads a fresh one.
 */
fun showLogin(show: Boolean)
{
	if (show)
	{
		activity.findViewById<FrameLayout>(R.id.loginframe).visibility = View.VISIBLE
		activity.findViewById<FrameLayout>(R.id.mainframe).visibility = View.GONE
		activity.findViewById<FrameLayout>(R.id.settingsframe).visibility = View.GONE
		loadLoginFragment(activity)
	}
	else if (!show)
	{
		activity.findViewById<FrameLayout>(R.id.loginframe).visibility = View.GONE
		activity.findViewById<FrameLayout>(R.id.mainframe).visibility = View.VISIBLE
		activity.findViewById<FrameLayout>(R.id.settingsframe).visibility = View.GONE
		loginFragment?.let{
			val transaction: FragmentTransaction = GSettings.supportFragmentManager.beginTransaction()
			transaction.remove(it).commit()
		}
		loginFragment = null
	}
}

/**
 * Support and settings share settingsframe; replace swaps out whichever fragment is there.
 * commitAllowingStateLoss lets the commit go through even after state has been saved.
 */
fun showSupport() {
	val fragment = SupportFragment.newInstance()
	GSettings.supportFragmentManager.beginTransaction().replace(R.id.settingsframe, fragment).commitAllowingStateLoss()
	activity.findViewById<FrameLayout>(R.id.settingsframe).visibility = View.VISIBLE
}

fun showSettings()
{
	val fragment = SettingsFragment.newInstance()
	GSettings.supportFragmentManager.beginTransaction().replace(R.id.settingsframe, fragment).commitAllowingStateLoss()
	activity.findViewById<FrameLayout>(R.id.settingsframe).visibility = View.VISIBLE
}

/**
 * The overlay is set INVISIBLE rather than GONE. The map fragment's view is then restored from
 * fragmentIndex: 0 shows the map, 1 the history and 2 the map history; any other index leaves the
 * view unchanged.
 */
fun hideSettings()
{
	activity.findViewById<FrameLayout>(R.id.settingsframe).visibility = View.INVISIBLE
	gMapFragment?.let { when (it.fragmentIndex)
	{
		0 -> it.showMap()
		1 -> it.showHistory()
		2 -> it.showMapHistory()
	}}
}
