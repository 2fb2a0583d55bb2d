/*
 * Binds one vehicle row in a search or favorites list by filling its text labels, showing a filled
 * or empty star, and handling taps. A row tap looks up the vehicle's GPS location off the UI
 * thread. A non-empty result sets didClick and passes the first location to onVehicleClick. An
 * empty or failed result shows a long toast while searchFragment is still set, then clears inClick
 * so the row can be tapped again. Star taps flip vehicle.isFavorite, add or remove the serial
 * number through app, and then either redraw the star or report the position through
 * onRemoveVehicle.
 */
package com.daltalio.lottracker.search

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.daltalio.lottracker.R
import com.daltalio.lottracker.gsettings.GSettings
import com.daltalio.lottracker.main.activity
import com.daltalio.lottracker.main.app
import com.daltalio.lottracker.main.getVehicleName
import com.daltalio.lottracker.main.searchFragment
import com.daltalio.lottracker.main.toast
import com.daltalio.lottracker.main.toastList

import commonCode.classes.Location
import commonCode.classes.Vehicle

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class SearchHolder(val v: View) : RecyclerView.ViewHolder(v) {

    /**
     * Called from the coroutine, not the UI thread, with the first location from the lookup.
     */
    var onVehicleClick: ((vehicle: Vehicle, location: Location) -> Unit)? = null
    var onRemoveVehicle: ((position: Int) -> Unit)? = null

    /**
     * Set on each accepted tap and cleared only on the failure paths, so after a successful lookup
     * nothing in this class clears it and later taps on this holder are ignored.
     */
    var inClick = false
    var didClick = false

    fun bindVehicle(vehicle: Vehicle, position: Int, isFavorites: Boolean) {

        // Null fields become empty strings, so a missing VIN shows as "VIN: " rather than "VIN:
        // null".
        val stockNumber = vehicle.stockNum ?: ""
        val vin = vehicle.vin ?: ""
        val color = vehicle.color ?: ""
        val serial = vehicle.serialNumber ?: ""
        val vehicleName = getVehicleName(vehicle)

        v.findViewById<TextView>(R.id.tvVehicleTitle).text = vehicleName
        v.findViewById<TextView>(R.id.tvStockNumber).text = "Stock #: $stockNumber"
        v.findViewById<TextView>(R.id.tvVIN).text = "VIN: $vin"
        v.findViewById<TextView>(R.id.tvColor).text = "Color: $color"
        v.findViewById<TextView>(R.id.tvSerial).text = "Serial Number: $serial"

        // Display star for favorites
        displayFavorite(vehicle, position, isFavorites)

        // The listener is replaced on every bind so that it captures the vehicle now shown in this
        // recycled holder.
        v.setOnClickListener {

            // Ignore clicks while a location lookup is in progress
            if (!inClick) {
                inClick = true

                // The work runs in GlobalScope, so it is not cancelled when the view or fragment
                // goes away, which is why the failure paths check searchFragment before showing a
                // toast.
                GlobalScope.async {

                    try {

                        val location = app.getGPSLocation(vehicle)

                        // Null and empty results take the same toast path as a thrown exception,
                        // and only location[0] is used.
                        if ((location != null) && (location.size > 0)) {
                            didClick = true
                            onVehicleClick?.invoke(vehicle, location[0])

                        } else {

                            // Fragment may have ended
                            if (searchFragment != null) {
                                // The toast is built and shown on the UI thread and is also stored
                                // in the shared toast and toastList globals.
                                activity.runOnUiThread {
                                    toast = Toast.makeText(GSettings.context, "That device is not returning location information.", Toast.LENGTH_LONG)
                                    toastList.add(toast!!)
                                    toast!!.show()
                                }
                            }

                            inClick = false

                        }

                    } catch (e: Exception) {

                        // Fragment may have ended
                        if (searchFragment != null) {
                            activity.runOnUiThread {
                                toast = Toast.makeText(GSettings.context, "That device is not returning location information.", Toast.LENGTH_LONG)
                                toastList.add(toast!!)
                                toast!!.show()
                            }
                        }

                        inClick = false

                    }

                }

            }

        }

    }

    /**
     * The check is against true and false explicitly, so a null isFavorite changes neither star
     * and attaches no listener, leaving whatever state the recycled view last had.
     */
    fun displayFavorite(vehicle: Vehicle, position: Int, isFavorites: Boolean) {

        val isFavorite = vehicle.isFavorite

        if (isFavorite == true) {

            v.findViewById<ImageView>(R.id.ivFavorite).visibility = View.VISIBLE
            v.findViewById<ImageView>(R.id.ivNoFavorite).visibility = View.INVISIBLE

            // Listener for removing from favorites
            v.findViewById<ImageView>(R.id.ivFavorite).setOnClickListener {
                vehicle.isFavorite = false
                // serialNumber!! throws if the vehicle has no serial number.
                app.removeFavoriteVehicle(vehicle.serialNumber!!)

                // isFavorites is true when viewing favorites.. don't want to refresh when changing in search view
                if (!isFavorites) {
                    displayFavorite(vehicle, position, isFavorites)
                } else {
                    // In favorites view the star is not redrawn here, and the owner receives the
                    // bound position to remove the row.
                    onRemoveVehicle?.invoke(position)
                }

            }


        } else if (isFavorite == false) {

            v.findViewById<ImageView>(R.id.ivFavorite).visibility = View.INVISIBLE
            v.findViewById<ImageView>(R.id.ivNoFavorite).visibility = View.VISIBLE

            // Listener for adding to favorites
            v.findViewById<ImageView>(R.id.ivNoFavorite).setOnClickListener {
                vehicle.isFavorite = true
                app.addFavoriteVehicle(vehicle.serialNumber!!)
                // Redrawing swaps the two stars' visibility and attaches the removal listener to
                // the filled star.
                displayFavorite(vehicle, position, isFavorites)
            }

        }

    }

}
