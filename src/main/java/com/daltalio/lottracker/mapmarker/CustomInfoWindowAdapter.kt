/*
 * Builds the popup shown when a map marker is tapped, using the NotificationBubble stored in the
 * marker's tag. getInfoWindow inflates a new layout on every call and shows one of two included
 * sections, picked by whether the bubble is location history. It then fills that section's vehicle
 * name, address, voltage/speed and time text views. The inflated view stays in `view` until the
 * next call replaces it.
 */
package com.daltalio.lottracker.mapmarker

import android.app.Activity
import android.view.View
import android.widget.TextView

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.daltalio.lottracker.R
import com.daltalio.lottracker.notificationbubble.NotificationBubble

class CustomInfoWindowAdapter (val context: Activity) : GoogleMap.InfoWindowAdapter {

    lateinit var view: View
    var serial: String = ""

    override fun getInfoContents(p0: Marker?): View {
        TODO("not implemented")
    }

    override fun getInfoWindow(marker: Marker?): View {
        // The marker's tag must hold a NotificationBubble before the window opens, or this cast
        // throws; MapMarker sets the tag on every update.
        val notificationBubble = marker?.tag as NotificationBubble

        // A fresh view is inflated each time, so no text from a previous marker carries over.
        view = context.layoutInflater.inflate(R.layout.custom_info_window_adapter, null )

        // Both sections have the same four fields under different ids. INVISIBLE hides the unused
        // section but keeps its layout space.
        if ( !notificationBubble.isLocationHistory )
        {
            view.findViewById<View>(R.id.history_include).visibility = View.INVISIBLE
            view.findViewById<View>(R.id.location_history_include).visibility = View.VISIBLE

            view.findViewById<TextView>(R.id.location_vehicle_name).text = notificationBubble.vehicleName

            view.findViewById<TextView>(R.id.location_address).text = notificationBubble.address

            view.findViewById<TextView>(R.id.location_voltage_speed).text = notificationBubble.voltageSpeed

            view.findViewById<TextView>(R.id.location_last_located).text = notificationBubble.timeSince


        }
        else
        {
            // A history bubble shows the history section and hides the live-location one, the
            // reverse of the branch above.
            view.findViewById<View>(R.id.history_include).visibility = View.VISIBLE
            view.findViewById<View>(R.id.location_history_include).visibility = View.INVISIBLE

            view.findViewById<TextView>(R.id.history_vehicle_name).text = notificationBubble.vehicleName

            view.findViewById<TextView>(R.id.history_address).text = notificationBubble.address

            view.findViewById<TextView>(R.id.history_voltage_speed).text = notificationBubble.voltageSpeed

            view.findViewById<TextView>(R.id.history_last_located).text = notificationBubble.timeSince

        }

        return view
    }
}
