/*
 * Shows a mutable list of Vehicle objects as search rows, forwards row clicks to a host callback,
 * and deletes rows when a holder asks.
 */
package com.daltalio.lottracker.search

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.daltalio.lottracker.R
import com.daltalio.lottracker.basefragment.inflate

import commonCode.classes.Location
import commonCode.classes.Vehicle

class SearchAdapter (val vehicles: MutableList<Vehicle>)
  : RecyclerView.Adapter<SearchHolder>()
{

  var onVehicleClick: ((vehicle: Vehicle, location: Location) -> Unit)? = null
  /**
   * Passed to each holder at bind time, so a change shows only when rows are rebound.
   */
  var isFavorites = false

  override fun getItemCount(): Int {
    return vehicles.size
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchHolder {
    var v = parent.inflate(R.layout.item_search, false)
    return SearchHolder(v)
  }

  override fun onBindViewHolder(holder: SearchHolder, position: Int) {
    holder.bindVehicle(vehicles[position], position, isFavorites)
    // Removing from the list and calling notifyDataSetChanged rebinds every row, so each holder
    // gets its current position again.
    holder.onRemoveVehicle = {vehiclePosition ->
      vehicles.removeAt(vehiclePosition)
      notifyDataSetChanged()
    }
    // Passes holder clicks outward and does nothing while onVehicleClick is null.
    holder.onVehicleClick = {vehicle: Vehicle, location: Location ->
        onVehicleClick?.invoke(vehicle, location)
    }
  }
}
