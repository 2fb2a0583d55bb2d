package com.daltalio.lottracker.mapmarker

import commonCode.classes.Location

/**
 * Gives e.g. "12.4 Volts, 35 MPH" or "12.4 Volts, Stationary".
 */
fun buildVoltString(location: Location): String
{
    var voltSpeedStr: String
    try
    {
        if ( (location.speed!!) > 0)
        {
            voltSpeedStr = ", " + location.speed + " MPH"
        }
        else
        {
            voltSpeedStr = ", Stationary"
        }

    } catch ( e: Exception )
    {
        voltSpeedStr = ", Stationary"
    }

    voltSpeedStr = "${location.volt} Volts" + voltSpeedStr

    return voltSpeedStr
}
