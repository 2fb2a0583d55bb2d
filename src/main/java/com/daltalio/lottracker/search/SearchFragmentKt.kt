package com.daltalio.lottracker.search

import android.content.Context
import android.view.View

import com.daltalio.lottracker.R

import com.daltalio.lottracker.basefragment.loadFragment
import com.daltalio.lottracker.gsettings.GSettings
import com.daltalio.lottracker.gsettings.removeFragment
import com.daltalio.lottracker.main.activity
import com.daltalio.lottracker.main.searchFragment

fun loadSearchFragment(context: Context):SearchFragment
{
  try {
    // Any earlier instance is removed first; when none exists, the null assertion throws and is
    // ignored.
    removeFragment(GSettings.supportFragmentManager, searchFragment!!)
  } catch (e:Exception) { }

  var mainFrame = activity.findViewById(R.id.mainframe) as View
  // The new instance replaces the shared reference, so later calls remove this one.
  searchFragment = loadFragment(mainFrame, GSettings.supportFragmentManager, SearchFragment.newInstance(), false, "", true) as SearchFragment

  return searchFragment!!

}
