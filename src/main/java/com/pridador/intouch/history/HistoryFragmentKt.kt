@file:JvmName("HistoryFragmentKt")

package com.pridador.intouch.history

import android.view.View

import com.daltalio.lottracker.R
import com.daltalio.lottracker.basefragment.loadFragment
import com.daltalio.lottracker.basefragment.replaceFragmentWithAnimation
import com.daltalio.lottracker.gsettings.GSettings

import commonCode.classes.Location

/**
 * Replaces the fragment in the container view with a new HistoryFragment and casts the result
 * back.
 */
fun replaceHistoryFragment(
    container: Int,
    locations: Array<Location>,
    textColor: Int = R.color.tomato,
    showVoltage: Boolean  = false):
        HistoryFragment {
    return replaceFragmentWithAnimation(container, HistoryFragment.newInstance(locations, textColor, showVoltage)) as HistoryFragment
}

fun reloadHistoryFragment(
    container: Int,
    locations: Array<Location>,
    textColor: Int = R.color.tomato,
    showVoltage: Boolean  = false):
        HistoryFragment {
    // Same as replaceHistoryFragment, but passes true to replaceFragmentWithAnimation as the third
    // argument.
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
    // Loads through GSettings.supportFragmentManager rather than a container id; the boolean and
    // null arguments are passed to loadFragment as given.
    return loadFragment(view, GSettings.supportFragmentManager, HistoryFragment.newInstance(locations, textColor, showVoltage), false, null, true) as HistoryFragment
}
