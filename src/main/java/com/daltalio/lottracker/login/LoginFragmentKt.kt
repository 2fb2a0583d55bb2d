package com.daltalio.lottracker.login

import android.content.Context
import com.daltalio.lottracker.R
import com.daltalio.lottracker.basefragment.loadFragment
import com.daltalio.lottracker.gsettings.GSettings
import com.daltalio.lottracker.main.activity
import com.daltalio.lottracker.main.loginFragment

/**
 * The created fragment is stored in loginFragment and returned; the cast holds because a new
 * LoginFragment is passed in.
 */
fun loadLoginFragment(context: Context): LoginFragment {
    val it = loadFragment(activity.findViewById(R.id.loginframe) , GSettings.supportFragmentManager, LoginFragment.newInstance(),
        false, "", true) as LoginFragment
    loginFragment = it

    return loginFragment!!
}
