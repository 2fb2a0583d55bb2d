/*
 * Holds one history row, fills its three text views from a Location and keeps that Location. On a
 * tap it passes the Location to onItemClick, which the adapter sets when it creates the holder.
 */
package com.pridador.intouch.history

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.daltalio.lottracker.R

import commonCode.classes.Location

class HistoryHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener{
    var onItemClick: ((Location) -> Unit)? = null
    private var view: View = v
    /**
     * Set by bind and read by onClick, so a click is only valid after the holder has been bound.
     */
    private lateinit var location: Location
    var inClick = false
    init {
        v.setOnClickListener(this)
    }

    fun bind(location: Location, titleColor: Int = R.color.tomato, showVoltage: Boolean = false) {
        this.location = location

        // A volt of 12 gives the heading "12 Volts".
        val heading = "${location.volt} Volts"

        view.findViewById<TextView>(R.id.location_history_header_textview).text = location.createdDate
        view.findViewById<TextView>(R.id.location_history_address_textview).text = location.address
        view.findViewById<TextView>(R.id.location_history_heading_textview).text = heading
    }

    override fun onClick(v: View) {
        if(!inClick){
            inClick = true
            onItemClick?.invoke(this.location)
        }
    }
}
