@file:JvmName("HistoryMapFragmentKt")

package com.daltalio.lottracker.historymap

import android.view.View
import androidx.annotation.IdRes
import com.daltalio.lottracker.basefragment.loadFragment
import com.daltalio.lottracker.basefragment.replaceFragmentWithAnimation
import com.daltalio.lottracker.gsettings.GSettings
import commonCode.classes.Location

/**
 * Swaps the container's content for a new map fragment. The cast assumes the helper returns the
 * instance it was given.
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
     * Loads through the shared GSettings fragment manager. The cast throws ClassCastException if
     * another fragment type comes back.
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
