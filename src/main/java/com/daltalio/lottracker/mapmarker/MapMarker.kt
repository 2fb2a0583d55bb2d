/*
 * Shows one vehicle's position on a Google map as a dot marker with a filled uncertainty circle
 * and an outer ring. Assigning `location` turns it into a LatLng and builds a NotificationBubble
 * from it. The bubble's volt/speed text comes from buildVoltString, and the setter passes the
 * bubble to updateVehicleLocation. That method runs on the UI thread: on the first call it creates
 * the marker and circles, and on later calls it moves them. It then re-centres the camera at the
 * app's zoom level. The bubble goes into the marker's tag, where CustomInfoWindowAdapter reads it.
 */
package com.daltalio.lottracker.mapmarker

import android.app.Activity

import androidx.core.content.ContextCompat

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.daltalio.lottracker.R
import com.daltalio.lottracker.gsettings.hideLocationAnimator
import com.daltalio.lottracker.main.app
import com.daltalio.lottracker.main.getVehicleName
import com.daltalio.lottracker.notificationbubble.NotificationBubble

import commonCode.classes.Device
import commonCode.classes.Location
import commonCode.classes.Vehicle

class MapMarker( val activity: Activity,
                 var googleMap: GoogleMap,
                 val vehicle: Vehicle,
                 val device: Device,
                 val isLocationHistory: Boolean = false)
{
    /**
     * The `location` setter writes this before calling updateVehicleLocation, which reads it.
     * Calling updateVehicleLocation before any location is assigned would touch an uninitialised
     * lateinit.
     */
    lateinit var locationMarker: LatLng
    var isMarkerSet = false
    lateinit var customMarker: Marker
    lateinit var uncertaintyCircle: Circle
    lateinit var uncertaintyRing: Circle

    /**
     * Latitude, longitude, address, timeSince, status, isFavorite and serialNumber must be
     * non-null, or `!!` throws. If one throws, `field` is never assigned and the old location
     * stays. A null GPSUncertainty becomes a radius of 0.0.
     */
    var location: Location = Location()
        set(value) {
            locationMarker = LatLng(value.latitude!!, value.longitude!!)

            updateVehicleLocation(NotificationBubble( getVehicleName( vehicle ), value.address!!,
                                                      buildVoltString(value), value.timeSince!!, isLocationHistory,
                                                      vehicle.isFavorite!!, vehicle.serialNumber!! ),
                                  value.GPSUncertainty ?: 0.0,
                                  value.status!!)

            field = value
        }

    fun cameraScrollBy( x: Float = 0f, y: Float = 0f )
    {
        googleMap.moveCamera( CameraUpdateFactory.scrollBy(x, y) )
    }

    fun updateVehicleLocation(notificationBubble: NotificationBubble, GPSUncertainty: Double, GPSStatus: String )
    {
        activity.runOnUiThread {

            // Only the first update adds the marker and circles; later ones move them.
            if ( !isMarkerSet )
            {
                isMarkerSet = true

                // On the first update customMarker has not been initialised yet, so remove()
                // throws and the empty catch swallows it.
                try
                {
                    customMarker.remove()
                }
                catch (e: Exception)
                {

                }

                val adapter = CustomInfoWindowAdapter(activity)

                // The adapter is set on the whole map, so it serves every marker on this
                // googleMap.
                googleMap.setInfoWindowAdapter(adapter)

                customMarker = googleMap.addMarker(
                        MarkerOptions()
                            .anchor(0.5f, 0.5f)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_dot))
                            .position(locationMarker))

                var uncertaintyColor = ContextCompat.getColor(activity, R.color.gps_uncertainty_normal)

                // Status "C" selects the other colour. Colours are chosen only when the circles
                // are created, so later status changes keep the first colour.
                if (GPSStatus  == "C")
                {
                    uncertaintyColor = ContextCompat.getColor(activity, R.color.gps_uncertainty_polte)
                }

                uncertaintyCircle = googleMap.addCircle(CircleOptions().center(locationMarker).radius(GPSUncertainty).fillColor(uncertaintyColor).strokeWidth(0f))
                // The ring is twice the circle's radius in metres: an uncertainty of 25 gives a
                // filled circle of 25 m and an outline ring of 50 m.
                uncertaintyRing = googleMap.addCircle(CircleOptions().center(locationMarker).radius(GPSUncertainty * 2).strokeWidth(2.0f).strokeColor(uncertaintyColor))
            }
            else
            {
                // An open info window is drawn again with the new data.
                if ( customMarker.isInfoWindowShown )
                {
                    // The tag is set before showInfoWindow so that the adapter reads the new
                    // bubble when it redraws.
                    customMarker.setTag(notificationBubble)
                    customMarker.showInfoWindow()
                }

                uncertaintyCircle.center = locationMarker
                uncertaintyCircle.radius = GPSUncertainty
                uncertaintyRing.center = locationMarker
                uncertaintyRing.radius = GPSUncertainty * 2
            }

            customMarker.position = locationMarker
            customMarker.tag = notificationBubble

            // The camera re-centres on every update, which resets any pan or zoom the user has
            // made.
            googleMap.moveCamera( CameraUpdateFactory.newLatLngZoom( locationMarker, app.getMapZoomLevel().toFloat()) )

            hideLocationAnimator()


        }
    }
}

/**
 * Gives "<volt> Volts" plus the speed part. For example, volt 12.4 and speed 35 give "12.4 Volts,
 * 35 MPH". A speed of zero or less, or a null speed (where `!!` throws and is caught), gives "12.4
 * Volts, Stationary".
 */
fun buildVoltString(location: Location): String
{
    var voltSpeedStr: String
    try
    {
        if ( (location.speed!!) > 0)
        {
            voltSpeedStr = ", " + location.speed + " MPH"
        }
        else
        {
            voltSpeedStr = ", Stationary"
        }

    } catch ( e: Exception )
    {
        voltSpeedStr = ", Stationary"
    }

    voltSpeedStr = "${location.volt} Volts" + voltSpeedStr

    return voltSpeedStr
}
