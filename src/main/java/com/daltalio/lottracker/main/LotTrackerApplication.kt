package com.daltalio.lottracker.main

import android.app.Application
import com.russhwolf.settings.appContext

/**
 * Gives Settings() its context before the first PApplication is made, then restores the saved
 * login, dealer, searches and favorites before MainActivity reads them.
 */
class LotTrackerApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Must come before app.initialize(), which reads through Settings().
        appContext = this
        app.initialize()
    }
}
