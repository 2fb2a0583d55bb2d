/*
 * Shows one Location on a Google map with a marker for the current vehicle and device. newInstance
 * stores the location in the fragment's arguments, and onCreateView reads it back, adds a hidden
 * SupportMapFragment child and asks for the map. onMapReady then shows the map, sets its type and
 * controls, places the marker and fires onAfterViewsInflated. The map and mapMarker fields are
 * only set once onMapReady has run, so callers must wait for it.
 */
package com.daltalio.lottracker.historymap

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.daltalio.lottracker.R
import com.daltalio.lottracker.basefragment.BaseFragment
import com.daltalio.lottracker.main.device
import com.daltalio.lottracker.main.location
import com.daltalio.lottracker.main.mapType
import com.daltalio.lottracker.main.vehicle
import com.daltalio.lottracker.mapmarker.MapMarker
import commonCode.classes.Location
import androidx.annotation.IdRes
import com.daltalio.lottracker.basefragment.loadFragment
import com.daltalio.lottracker.basefragment.replaceFragmentWithAnimation
import com.daltalio.lottracker.gsettings.GSettings

class HistoryMapFragment : BaseFragment(), OnMapReadyCallback {

    lateinit var mapFragment: SupportMapFragment
    lateinit var mapMarker: MapMarker
    lateinit var map: GoogleMap
    /**
     * Set in onCreateView and read in onMapReady, so it fixes where the marker first lands.
     */
    lateinit var mapLocation: Location

    init {
        layoutResourceId = R.layout.fragment_historymap
        useAnimations = false
    }

    companion object {
        /**
         * The location goes in as a Serializable under the key "location", the same key
         * onCreateView reads.
         */
        fun newInstance(location: Location): HistoryMapFragment {
            val args = Bundle()
            args.putSerializable("location", location)
            val fragment = HistoryMapFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The !! relies on the init block having set layoutResourceId before the view is created.
        fragment_view = inflater.inflate(layoutResourceId!!, container, false)

        // Takes the location given to newInstance, else copies the shared location, when the view
        // is created. onMapReady places the marker at this copy, not at any later value.
        mapLocation = arguments?.getSerializable("location") as Location? ?: location

        // The map stays hidden until it is ready
        mapFragment = SupportMapFragment()
        // Add and hide go in one commit, so the map is never visible before it is ready. The map
        // is this fragment's child, so it goes when this fragment goes.
        val fragmentTransaction = childFragmentManager.beginTransaction()
        fragmentTransaction
            .add(
                R.id.history_map_container_framelayout, mapFragment
            )
            .hide(mapFragment)
            .commit()

        // The callback arrives later, so map and mapMarker are still unset when this method
        // returns.
        mapFragment.getMapAsync(this)

        return fragment_view
    }

    /**
     * Needs onMapReady to have run first; before that, reading the lateinit mapMarker throws
     * UninitializedPropertyAccessException.
     */
    fun setMarkerLocation(location:Location) {
        mapMarker.location = location
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        val fragmentTransaction = childFragmentManager.beginTransaction()
        fragmentTransaction
            .show(mapFragment)
            .commit()

        // A null map here throws a NullPointerException.
        map = googleMap!!

        // The map type comes from the shared mapType value at the moment the map is ready.
        googleMap.mapType = mapType


        map.uiSettings.isMapToolbarEnabled = false
        map.uiSettings.isCompassEnabled = false
        map.uiSettings.isRotateGesturesEnabled = false
        map.uiSettings.isMyLocationButtonEnabled = true
        map.uiSettings.isIndoorLevelPickerEnabled = false

        mapMarker = MapMarker(requireActivity(), googleMap, vehicle, device, true)
        mapMarker.location = mapLocation
        mapMarker.customMarker.showInfoWindow()

        // Runs after the marker is placed and its info window opened, passing 0 and -230 to the
        // marker's camera scroll.
        mapMarker.cameraScrollBy(0f, -230f)

        // Listeners get the view only once the map is set up, not when it is inflated.
        onAfterViewsInflated?.invoke(fragment_view!!)

    }

}

/**
 * The cast throws ClassCastException if the helper returns any other fragment type.
 */
fun replaceHistoryMapFragment(@IdRes container: Int, location: Location):
            HistoryMapFragment {

        return replaceFragmentWithAnimation(
            container,
            HistoryMapFragment.newInstance(
                location
            )
        ) as HistoryMapFragment
    }

    /**
     * Loads through the supportFragmentManager held in GSettings, not through a manager passed in
     * by the caller.
     */
    fun loadHistoryMapFragment(view: View, location: Location):
            HistoryMapFragment {

        return loadFragment(
            view,
            GSettings.supportFragmentManager,
            HistoryMapFragment.newInstance(location),
            false, null, true
        ) as HistoryMapFragment
    }
