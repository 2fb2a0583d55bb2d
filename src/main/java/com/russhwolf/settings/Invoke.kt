/*
 * Backs Settings() with shared preferences named after the app package; appContext must be
 * assigned first, or the call throws.
 */
package com.russhwolf.settings

import android.content.Context

var appContext: Context? = null

operator fun Settings.Companion.invoke(): Settings =
    AndroidSettings(
        appContext!!.getSharedPreferences(
            "${appContext!!.packageName}_preferences",
            Context.MODE_PRIVATE
        )
    )
