/*
 * Feeds a fixed Location array to a RecyclerView. Each new row is inflated from history_item and
 * wrapped in a HistoryHolder whose click callback is chained to this adapter's onItemClick. Each
 * bind passes the element at that position plus the color and the voltage flag.
 */
package com.pridador.intouch.history

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.daltalio.lottracker.R
import com.daltalio.lottracker.basefragment.inflate

import commonCode.classes.Location

class HistoryRecyclerAdapter(private val history: Array<Location>, val textColor: Int = R.color.tomato, val showVoltage: Boolean = false) : RecyclerView.Adapter<HistoryHolder>() {
    var onItemClick: ((Location) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryHolder {
        val inflatedView = parent.inflate(R.layout.history_item, false)
        val historyHolder = HistoryHolder(inflatedView)

        // Reads the adapter's onItemClick at tap time, so a callback assigned after the holders
        // exist still receives clicks.
        historyHolder.onItemClick = { location -> this.onItemClick?.invoke(location) }

        return historyHolder
    }

    override fun onBindViewHolder(holder: HistoryHolder, position: Int) {
        val itemLocation = history[position]

        holder.bind(itemLocation, textColor, showVoltage)
    }

    override fun getItemCount(): Int {
        // The array is never changed here, so the count stays equal to the size passed in.
        return history.size
    }
}
