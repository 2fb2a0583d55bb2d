/*
 * Shows Location records in a RecyclerView. newInstance packs the array, a color and a voltage
 * flag into the arguments bundle. onCreateView unpacks them, shows an empty-state label when the
 * array is empty, then attaches the adapter and a linear layout manager before running the
 * after-inflate hook. Taps travel from holder to adapter to this fragment's onItemClick, and the
 * top-level functions build the fragment through newInstance before handing it to the shared
 * fragment helpers.
 */
package com.pridador.intouch.history

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.daltalio.lottracker.R
import com.daltalio.lottracker.basefragment.BaseFragment
import com.daltalio.lottracker.gsettings.GSettings

import commonCode.classes.Location

import java.io.Serializable
import com.daltalio.lottracker.basefragment.loadFragment
import com.daltalio.lottracker.basefragment.replaceFragmentWithAnimation

class HistoryFragment : BaseFragment() {
    /**
     * Invoked with the tapped Location. It may be set before or after the view is created, since
     * the adapter's callback looks it up at tap time.
     */
    var onItemClick: ((Location) -> Unit)? = null
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var locations : Array<Location>
    private var textColor = Color.WHITE
    private var showVoltage = false

    init{
        layoutResourceId = R.layout.fragment_history
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        useAnimations = false

        fragment_view = inflater.inflate(layoutResourceId!!, container, false)

        // The keys read here must match the ones written in newInstance.
        arguments?.let {
            locations = it.getSerializable("locations") as Array<Location>
            // textColor and showVoltage are read here and both reach the adapter.
            textColor = it.getInt("textColor")
            showVoltage = it.getBoolean("showVoltage")

        }

        // An empty array only reveals the label; the recycler is still set up, with an adapter of
        // zero items.
        if(locations.count() < 1){
           val noHistoryItems = fragment_view?.findViewById<TextView>(R.id.history_no_history_items)
            noHistoryItems?.visibility = View.VISIBLE
        }

        setupHistoryRecycler()

        linearLayoutManager = LinearLayoutManager(GSettings.context)

        val recycleritem: RecyclerView = this.fragment_view!!.findViewById(R.id.history_recyclerview)

        recycleritem.layoutManager = linearLayoutManager

        // Runs the optional hook with the finished view, after the adapter and layout manager are
        // attached.
        onAfterViewsInflated?.invoke(fragment_view!!)

        return fragment_view
    }

    fun setupHistoryRecycler(){
        // Captures locations, textColor and showVoltage, so it must run after the arguments are read.
        val adapter = HistoryRecyclerAdapter(locations, textColor, showVoltage)
        adapter.notifyDataSetChanged()
        // Forwards through this fragment's property rather than copying its current value, so a
        // later assignment still takes effect.
        adapter.onItemClick = {location -> onItemClick?.invoke(location)}

        val recycleritem: RecyclerView = this.fragment_view!!.findViewById(R.id.history_recyclerview)
        recycleritem.adapter = adapter
    }

    companion object {
        fun newInstance(locations: Array<Location>, textColor: Int = R.color.tomato, showVoltage: Boolean = false) : HistoryFragment{
            val b = Bundle()
            // Stored as Serializable and cast back to Array<Location> in onCreateView.
            b.putSerializable("locations", locations as Serializable)
            b.putInt("textColor", textColor)
            b.putBoolean("showVoltage", showVoltage)

            val fragment = HistoryFragment()

            fragment.setArguments(b)

            return fragment;
        }
    }
}

fun replaceHistoryFragment(
    container: Int,
    locations: Array<Location>,
    textColor: Int = R.color.tomato,
    showVoltage: Boolean  = false):
        HistoryFragment {
    // Builds a fresh fragment on each call and casts the helper's result back to HistoryFragment.
    return replaceFragmentWithAnimation(container, HistoryFragment.newInstance(locations, textColor, showVoltage)) as HistoryFragment
}

fun reloadHistoryFragment(
    container: Int,
    locations: Array<Location>,
    textColor: Int = R.color.tomato,
    showVoltage: Boolean  = false):
        HistoryFragment {
    // Same as replaceHistoryFragment, but passes true as the helper's third argument.
    return replaceFragmentWithAnimation(
        container,
        HistoryFragment.newInstance(locations, textColor, showVoltage),
        true
    ) as HistoryFragment
}

fun loadHistoryFragment(
    view: View,
    locations: Array<Location>,
    textColor: Int = R.color.tomato,
    showVoltage: Boolean  = false): HistoryFragment {
    // Loads into the given view through the shared support fragment manager instead of a container
    // id.
    return loadFragment(view, GSettings.supportFragmentManager, HistoryFragment.newInstance(locations, textColor, showVoltage), false, null, true) as HistoryFragment
}
