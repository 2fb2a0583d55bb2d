@file:JvmName("SettingsFragmentKt")

package com.daltalio.lottracker.settings

import android.content.Context
import android.view.View

import com.daltalio.lottracker.R

import com.daltalio.lottracker.basefragment.loadFragment
import com.daltalio.lottracker.gsettings.GSettings
import com.daltalio.lottracker.main.activity

/**
 * context is not used; the parent view comes from the shared activity's mainframe, and the cast
 * holds because a SettingsFragment is passed to loadFragment.
 */
fun loadSettingsFragment(context: Context): SettingsFragment {
    val parent_view: View = activity.findViewById(R.id.mainframe)
    val fragment = loadFragment(parent_view, GSettings.supportFragmentManager, SettingsFragment.newInstance(), false, "", true)
    return fragment as SettingsFragment
}
