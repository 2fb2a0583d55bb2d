/*
 * Shows one vehicle on a map screen whose inner container holds, in turn, a live map, a location
 * history list or a history map. Each show method swaps the child fragment, and fragmentIndex
 * records which one is showing so that goBack can pick the previous screen. onCreateView clears
 * leftover toasts and search screens, inflates the layout and starts the map. onMapReady then sets
 * up the map, publishes it to the shared googleMap, draws the marker and only then wires the
 * buttons. Shared state such as vehicle, location, marker and googleMap lives in top-level
 * properties that these methods read and overwrite.
 */
package com.daltalio.lottracker.map

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.fragment.app.FragmentManager

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment

import com.daltalio.lottracker.R
import com.daltalio.lottracker.basefragment.BaseFragment
import com.daltalio.lottracker.gsettings.GSettings
import com.daltalio.lottracker.gsettings.hideLocationAnimator
import com.daltalio.lottracker.gsettings.removeFragment
import com.daltalio.lottracker.gsettings.showLocationAnimator
import com.daltalio.lottracker.historymap.HistoryMapFragment
import com.daltalio.lottracker.main.app
import com.daltalio.lottracker.main.device
import com.daltalio.lottracker.main.gMapFragment
import com.daltalio.lottracker.main.googleMap
import com.daltalio.lottracker.main.location
import com.daltalio.lottracker.main.mapType
import com.daltalio.lottracker.main.marker
import com.daltalio.lottracker.main.searchFragment
import com.daltalio.lottracker.main.showExternalDirections
import com.daltalio.lottracker.main.showSettings
import com.daltalio.lottracker.main.toastList
import com.daltalio.lottracker.main.vehicle
import com.daltalio.lottracker.mapmarker.MapMarker
import com.daltalio.lottracker.search.SearchFragment
import com.pridador.intouch.history.HistoryFragment
import commonCode.classes.Location

import java.util.Timer
import kotlin.concurrent.schedule

import kotlinx.android.synthetic.main.fragment_map.view.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import com.daltalio.lottracker.basefragment.loadFragment
import com.daltalio.lottracker.main.activity

class MyMapFragment : BaseFragment(), OnMapReadyCallback {


    /**
     * Values are 0 for the live map, 1 for the history list and 2 for the history map. Every show
     * method except showSearch sets it before swapping, because goBack depends on it.
     */
    var fragmentIndex: Int = 0
    /**
     * Assigned only in onMapReady; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var map: GoogleMap
    /**
     * Assigned in onCreateView, so no show method may run before the view is created.
     */
    lateinit var supportFragmentManager: FragmentManager

    init {
        // Set here so that onCreateView can inflate it with !!.
        layoutResourceId = R.layout.fragment_map
    }

    companion object {
        fun newInstance(): MyMapFragment {
            val args = Bundle()
            val fragment = MyMapFragment()
            fragment.arguments = args
            return fragment
        }

    }

    /**
     * Exactly one of the two icons is visible. INVISIBLE, rather than GONE, keeps each icon's
     * space in the layout. This needs fragment_view, so it is valid only after onCreateView.
     */
    fun updateFavorite() {
        when (vehicle.isFavorite) {
            true -> {
                fragment_view!!.ivMapFavorite.visibility = View.VISIBLE
                fragment_view!!.ivMapNoFavorite.visibility = View.INVISIBLE
            }
            false -> {
                fragment_view!!.ivMapFavorite.visibility = View.INVISIBLE
                fragment_view!!.ivMapNoFavorite.visibility = View.VISIBLE
            }

        }


    }

    /**
     * Each call builds a new SupportMapFragment, so onMapReady runs again, which redraws the
     * marker and rebinds the listeners. commitAllowingStateLoss lets the swap go through even
     * after the activity's state has been saved.
     */
    fun showMap() {

        fragmentIndex = 0
        val mapFragment = SupportMapFragment()
        supportFragmentManager.beginTransaction().replace(R.id.map_fragment, mapFragment)
            .commitAllowingStateLoss()
        mapFragment.getMapAsync(this)
        fragment_view!!.mapButtons.visibility = View.VISIBLE


    }


    /**
     * Replaces the whole mainframe rather than the inner container, so this fragment leaves the
     * screen. gMapFragment is cleared to match.
     */
    fun showSearch() {

        gMapFragment = null

        searchFragment = SearchFragment.newInstance()

        supportFragmentManager.beginTransaction()
            .replace(R.id.mainframe, searchFragment!!)
            .commitAllowingStateLoss()


    }

    fun showHistory() {
        fragmentIndex = 1
        fragment_view!!.mapButtons.visibility = View.INVISIBLE
        // The history fetch runs off the main thread; the fragment swap must go back through
        // runOnUiThread because transactions and views are touched only on the UI thread. A fetch
        // that fails shows an empty history.
        GlobalScope.async {
            val locations = try { app.getGPSLocationHistory(vehicle).toTypedArray() } catch (e: Exception) { arrayOf<Location>() }
            activity!!.runOnUiThread {
                val historyFragment = HistoryFragment.newInstance((locations))

                supportFragmentManager.beginTransaction()
                    .replace(R.id.map_fragment, historyFragment)
                    .commitAllowingStateLoss()
                // The handler is attached after the commit. A tapped entry is written to the
                // shared location before the history map is shown.
                historyFragment.onItemClick = {
                    location = it
                    showMapHistory()

                }
            }

        }
    }

    /**
     * Index 2 makes back return to the history list, which showHistory fetches again.
     */
    fun showMapHistory() {
        fragmentIndex = 2
        fragment_view!!.mapButtons.visibility = View.INVISIBLE
        val mapHistoryFragment = HistoryMapFragment()
        supportFragmentManager.beginTransaction()
            .replace(R.id.map_fragment, mapHistoryFragment)
            .commitAllowingStateLoss()
    }


    /**
     * Does nothing when no marker exists. Otherwise the marker, its circle and its ring are
     * removed on the UI thread.
     */
    fun removeMarker() {
        if (marker != null) {
            try {
                activity!!.runOnUiThread {
                    marker!!.customMarker.remove()
                    marker!!.uncertaintyCircle.remove()
                    marker!!.uncertaintyRing.remove()
                }

            } catch (e: Exception) {
                Log.i("marker:", e.message ?: "no message")
            }
        }
    }

    fun createMarker(_googleMap: GoogleMap = googleMap, showInfoWindow: Boolean = false) {


        // Runs on the UI thread. There, runOnUiThread executes removeMarker's block at once, so
        // the old marker objects are removed before the new MapMarker is built from googleMap,
        // vehicle, device and the current location.
        activity!!.runOnUiThread {

            removeMarker()

            marker = MapMarker(GSettings.activity, googleMap, vehicle, device)
            marker!!.location = location


            marker!!.customMarker.showInfoWindow()



        }
    }

    fun requestLocation() {
        // Fallback: the spinner is hidden after 20 seconds even if LOCATED_COMPLETED never
        // arrives; the timer is then cancelled so its non-daemon thread ends.
        val hideTimer = Timer("hideGPSCall", false)
        hideTimer.schedule(20000) { hideLocationAnimator(); hideTimer.cancel() }
        showLocationAnimator()
        // Each request replaces the callback. Every new location redraws the marker, and
        // completion hides the spinner before the 20-second timer does.
        app.onVehicleLocated = { _location, status ->
            if (status == app.LOCATED_NEW_LOCATION) {
                location = _location
                createMarker(showInfoWindow = true)
            }
            if (status == app.LOCATED_COMPLETED) {
                hideLocationAnimator()
            }
        }
        // The callback is assigned before locating starts, so results that arrive early are not
        // lost.
        GlobalScope.async {
            app.locateVehicle(vehicle)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Cancels toasts left over from earlier screens so that they don't linger over the map.
        if (toastList.isNotEmpty()) {
            for (toast in toastList) {
                toast.cancel()
            }
            toastList.clear()
        }
        // Drops a search screen left by showSearch before this view is built.
        if (searchFragment != null) {
            removeFragment(fragmentManager!!, searchFragment!!)
        }
        searchFragment = null
        fragment_view = inflater.inflate(layoutResourceId!!, container, false)
        fragment_view!!.settings_customheader.onBackButtonPressed = {
            goBack()
        }
        supportFragmentManager = requireFragmentManager()
        // showMap and updateFavorite both need fragment_view, which is assigned just above.
        showMap()
        updateFavorite()
        return fragment_view
    }


    /**
     * For example, back from the history list (1) reopens the map, back from the history map (2)
     * reloads the history list, and back from the map (0) opens search.
     */
    fun goBack() {
        when (fragmentIndex) {
            0 -> showSearch()
            1 -> showMap()
            2 -> showHistory()

        }
    }


    /**
     * Applies the shared mapType and turns off the toolbar, rotation and the indoor picker, but
     * keeps the my-location button.
     */
    override fun onMapReady(_googleMap: GoogleMap?) {
        map = _googleMap!!
        map.mapType = mapType
        map.uiSettings.isMapToolbarEnabled = false

        //hide compass
        map.uiSettings.isCompassEnabled = false

        map.uiSettings.isRotateGesturesEnabled = false

        map.uiSettings.isMyLocationButtonEnabled = true

        map.uiSettings.isIndoorLevelPickerEnabled = false

        map.setOnCameraMoveListener {
            checkMarkerOnScreen()
        }

        // Must be set before createMarker, which draws on the shared googleMap.
        googleMap = _googleMap
        createMarker(showInfoWindow = true)

        // Returning true consumes the click and skips the default marker behaviour, and the info
        // window is opened here instead.
        googleMap.setOnMarkerClickListener {
            marker!!.customMarker.showInfoWindow()
            true
        }
        googleMap.setOnMapClickListener {
            marker!!.customMarker.showInfoWindow()
        }
        // Tapping the info window opens external directions to the current location, with its
        // coordinates passed as strings.
        googleMap.setOnInfoWindowClickListener {
            showExternalDirections(
                activity!!, location.latitude.toString(),
                location.longitude.toString()
            )
        }
        // Together with the map click handler, this reopens the info window whenever it closes, so
        // it stays in view.
        googleMap.setOnInfoWindowCloseListener {
            marker!!.customMarker.showInfoWindow()

        }

        // Buttons are bound only after the map is ready, so taps before then do nothing.
        bindListeners()

    }

    fun bindListeners() {

        fragment_view!!.findViewById<ImageView>(R.id.ivMapSettings).setOnClickListener {
            showSettings()
        }


        fragment_view!!.findViewById<ImageView>(R.id.get_location_image_view)
            .setOnClickListener {
                requestLocation()

            }


        fragment_view!!.findViewById<ImageView>(R.id.location_history_image_view)
            .setOnClickListener {
                showHistory()

            }
        fragment_view!!.findViewById<FrameLayout>(R.id.flFavorite).setOnClickListener {
            // Updates the vehicle's flag and the app's favorite list by serialNumber together,
            // then refreshes the icons.
            if (vehicle.isFavorite == true) {
                vehicle.isFavorite = false
                app.removeFavoriteVehicle(vehicle.serialNumber!!)
            } else if (vehicle.isFavorite == false) {
                vehicle.isFavorite = true
                app.addFavoriteVehicle(vehicle.serialNumber!!)
            }
            updateFavorite()

        }
    }

    fun checkMarkerOnScreen() {

    }

    fun updateLastVehicle() {

    }
}

/**
 * The removal is wrapped in a try, so a null gMapFragment on the first load is ignored. A new
 * instance is then loaded into mainframe with createNewId false, stored in gMapFragment and
 * returned.
 */
fun loadMapFragment(): MyMapFragment
{
    try
    {
        removeFragment(GSettings.supportFragmentManager, gMapFragment!!)
    } catch (e: Exception)
    {

    }

    gMapFragment = loadFragment(  activity.findViewById(R.id.mainframe),
                                         GSettings.supportFragmentManager,
                                         MyMapFragment.newInstance(), createNewId = false ) as MyMapFragment

    return gMapFragment!!
}
