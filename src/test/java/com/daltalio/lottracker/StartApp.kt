package com.daltalio.lottracker

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The README's start command: starts the stand-in server, launches the app from its launcher
 * intent under Robolectric and writes what the screen shows to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        restartApp()
        val activity = launchApp()
        val root = activity.window.decorView
        // The decor view is laid out by now; a zero width or height would make createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Creates target if missing and does nothing if it exists.
        File("target").mkdirs()
        // PNG is lossless, so the quality argument is ignored.
        FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started ${activity.javaClass.name}; the screen is in target/screen.png")
        // A fresh start has no saved login, so the login screen shows.
        assertTrue(activity.shown(R.id.login_login))
    }
}
