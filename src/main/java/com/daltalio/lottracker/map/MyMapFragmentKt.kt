package com.daltalio.lottracker.map

import com.daltalio.lottracker.R

import com.daltalio.lottracker.basefragment.BaseFragment
import com.daltalio.lottracker.basefragment.loadFragment
import com.daltalio.lottracker.gsettings.GSettings
import com.daltalio.lottracker.gsettings.removeFragment
import com.daltalio.lottracker.main.activity
import com.daltalio.lottracker.main.gMapFragment

/**
 * Replaces any existing map fragment with a fresh one and stores it in gMapFragment; the activity
 * must already be set.
 */
fun loadMapFragment(): MyMapFragment
{
    // Fails on the first call, when gMapFragment is still null; that exception is deliberately
    // swallowed.
    try
    {
        removeFragment(GSettings.supportFragmentManager, gMapFragment!!)
    } catch (e: Exception)
    {

    }

    gMapFragment = loadFragment(  activity!!.findViewById(R.id.mainframe),
                                         GSettings.supportFragmentManager,
                                         MyMapFragment.newInstance() as BaseFragment, createNewId = false ) as MyMapFragment

    return gMapFragment!!
}
