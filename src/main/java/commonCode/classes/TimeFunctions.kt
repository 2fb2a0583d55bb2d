/*
 * Parses fixed-layout "YYYY-MM-DD HH:MM:SS" strings into ktor GMTDate values and turns a
 * millisecond span into a short "N units ago" phrase. The two public methods are independent of
 * each other. The suffix constants and singularOrPlural serve only returnDifferenceString.
 */
package commonCode.classes

import io.ktor.util.date.GMTDate
import io.ktor.util.date.Month
import kotlin.math.floor

class TimeFunctions {

  private val DAY_SINGLE = " day"
  private val DAY_PLURAL = " days"
  private val HOUR_SINGLE = " hour"
  private val HOUR_PLURAL = " hours"
  private val MINUTE_SINGLE = " minute"
  private val MINUTE_PLURAL = " minutes"
  private val SECOND_SINGLE = " second"
  private val SECOND_PLURAL = " seconds"
  private val JUST_NOW = "Just now"

  private fun singularOrPlural(value: Int,
                               single: String,
                               plural: String): String {
    // Only exactly 1 takes the singular suffix, so 2 gives "2 days".
    return if (value == 1) "$value$single" else "$value$plural"
  }

  fun parseDateString(passDate: String): GMTDate {
    // This is the fallback: if the input is too short or not numeric, substring or toInt throws,
    // the catch swallows it, and the current time is returned.
    var theDateTime = GMTDate()
    try {
      //0123456789012345678901234567890
      //2019-11-21 20:51:40
      val year = passDate.substring(0, 4).toInt()
      // Month.from takes a zero-based index, so month text "11" becomes Month.from(10).
      val month = passDate.substring(5, 7).toInt()
      val day = passDate.substring(8, 10).toInt()
      val hour = passDate.substring(11, 13).toInt()
      val minute = passDate.substring(14, 16).toInt()
      val second = passDate.substring(17, 19).toInt()
      theDateTime = GMTDate(second, minute, hour,
          day, Month.from(month - 1), year)
    } catch (e: Exception) {
      // return current date
    }
    return theDateTime
  }

  fun returnDifferenceString(period: Long): String {
    var difference = period.toDouble()
    // Milliseconds are cut down to whole seconds, then each step peels off one unit's remainder.
    // For example, 90061000 ms gives 1 second, 1 minute, 1 hour and 1 day, reported as "1 day
    // ago".
    difference = floor(difference / 1000)
    val seconds = difference % 60
    difference = floor(difference / 60)
    val minutes = difference % 60
    difference = floor(difference / 60)
    val hours = difference % 24
    difference = floor(difference / 24)
    val days = difference

    // Only the largest non-zero unit is shown. Negative or sub-second periods leave every unit at
    // zero or below and fall through to "Just now".
    return if (days > 0) {
      "${singularOrPlural(days.toInt(), DAY_SINGLE, DAY_PLURAL)} ago"
    } else if (hours > 0) {
      "${singularOrPlural(hours.toInt(), HOUR_SINGLE, HOUR_PLURAL)} ago"
    } else if (minutes > 0) {
      "${singularOrPlural(minutes.toInt(), MINUTE_SINGLE, MINUTE_PLURAL)} ago"
    } else if (seconds > 0) {
      "${singularOrPlural(seconds.toInt(), SECOND_SINGLE, SECOND_PLURAL)} ago"
    } else {
      JUST_NOW
    }
  }
}
