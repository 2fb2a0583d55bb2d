/*
 * Supplies the Android HTTP engine and runs the vehicle-locating flow. The flow takes the
 * vehicle's first device, sends a locate request and reads the id of the first GPS fix. It then
 * polls in rounds, each waiting app.gpsDelay ms on a Timer before one app.doGPSLocation attempt. A
 * missing device is reported as LOCATED_NO_DEVICE. Otherwise LOCATED_COMPLETED is reported once,
 * whether or not a round succeeds.
 */
package commonCode

import commonCode.application.PApplication
import commonCode.classes.Device
import commonCode.classes.Location
import commonCode.classes.Vehicle
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.android.Android

class PlatformServiceLocator {
    val httpClientEngine: HttpClientEngine by lazy {
        Android.create() {
            // Values are in milliseconds, so 10 * 1000 gives ten seconds each.
            connectTimeout = 10 * 1000
            socketTimeout = 10 * 1000
        }
    }
}

suspend fun doActualLocateVehicle(app : PApplication, vehicle : Vehicle)
{
    // This is the id of the fix read before polling, and each attempt receives it; it stays 0 if
    // that read fails.
    var compVehiclenID : Long = 0
    var device : Device? = null
    var localCounter = 0
    // Read once, so every round uses the delay in effect at the start.
    var delay = app.gpsDelay

    // Waits for the GPS delay, then makes one location attempt and reports whether it succeeded
    val wait : suspend () -> Boolean = {
        suspendCoroutine { continuation ->
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    GlobalScope.async {
                        // device!! holds because wait runs only after the null check below.
                        if (app.doGPSLocation(localCounter, device!!, vehicle, compVehiclenID))    {
                            app.onVehicleLocated?.invoke(Location(), app.LOCATED_COMPLETED)
                            continuation.resume(true)
                        }
                        else    {
                            continuation.resume(false)
                        }
                    }
                }
            }, delay.toLong())
        }
    }

    var located :  Boolean = false

    try
    {
        // Only the first device is used; an empty list or a failed call ends in the catch, leaving
        // device null.
        device = app.apiServices.commonApi.getDevice(vehicle, app.api)!![0]
    }
    catch (e : Exception)
    {
        app.onVehicleLocated?.invoke(Location(), app.LOCATED_NO_DEVICE)
    }

    if (device == null)
        return

    // Its returned string is ignored; polling proceeds regardless.
    app.apiServices.commonApi.locateVehicle(vehicle, device, app.api)

    try
    {
        compVehiclenID = app.apiServices.commonApi.getGPSLocation(vehicle, app.api, device.deviceId!!)!![0].nID!!
    }
    catch (e : Exception)
    {
        // compVehiclenID stays 0 when no GPS location is available
    }

    // With gpsCount 3 and gpsDelay 2000, polling lasts up to about 6 seconds; a gpsCount below 1
    // skips polling entirely.
    for (i in 1..app.gpsCount)
    {
        if (wait())    {
            located = true
                break
        }
    }

    if (!located)    {
        app.onVehicleLocated?.invoke(Location(), app.LOCATED_COMPLETED)
    }
}
