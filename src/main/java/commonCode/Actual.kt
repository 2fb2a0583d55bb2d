package commonCode

import commonCode.classes.TimeFunctions
import commonCode.classes.TimeZones

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

val timeZones = TimeZones()

val timeFunctions = TimeFunctions()

fun returnTimeSince(dateString: String, tzOffset: Int, isDaylightSavings: Boolean): String {

    val id = timeZones.getFromOffset(tzOffset)
    val longId = id.longIdentifier

    //substitute characters in string for accepted formatting
    val dateString1 = dateString.replace("-", "/").replace("T", " ")
    // Keeps the first 16 characters, "yyyy/MM/dd HH:mm"; seconds and any zone suffix are dropped,
    // and a shorter string throws here.
    val eventTime = dateString1.substring(0, 16)

    val format = SimpleDateFormat("yyyy/MM/dd HH:mm")
    format.timeZone = TimeZone.getTimeZone(longId)
    val curTime = Date()

    // Stays unassigned if both parses fail, so the subtraction below throws instead of returning a
    // wrong difference.
    lateinit var eventTimeAdjusted: Date
    try {
        eventTimeAdjusted = format.parse(eventTime)
    } catch (e: Exception) {
        try {
            eventTimeAdjusted = format.parse(eventTime)
        } catch (e: Exception) {
            // left unset; reading it below throws
        }
    }
    // The format already reads the event in the offset's zone, daylight saving included, so the
    // difference needs no further adjustment.
    return timeFunctions.returnDifferenceString(curTime.time - eventTimeAdjusted.time)
}
