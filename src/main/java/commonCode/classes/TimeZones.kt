/*
 * Holds a fixed list of ten TZone entries built once in init. Callers look an entry up by offset
 * or by short identifier. Each lookup returns the first match in list order, or the fifth entry
 * (Mountain Time) when nothing matches.
 */
package commonCode.classes

class TimeZones {

  /**
   * Insertion order matters, because it decides which entry wins when several share a value.
   */
  var list: List<TZone>

  init {
    val tmp = mutableListOf<TZone>()
    tmp.add(TZone("Hawaii", "HST", "US/Hawaii", "1", -4))
    tmp.add(TZone("Alaska", "AST", "America/Anchorage", "2", -3))
    tmp.add(TZone("Pacific Time (US & Canada)", "PST", "America/Los_Angeles", "3", -2))
    tmp.add(TZone("Arizona", "MST", "US/Arizona", "5", -1))
    tmp.add(TZone("Mountain Time (US & Canada)", "MST", "America/Denver", "7", 0))
    tmp.add(TZone("Central Time (US & Canada)", "CST", "America/Chicago", "9", 1))
    tmp.add(TZone("Eastern Time (US & Canada)", "EST", "America/New_York", "13", 2))
    tmp.add(TZone("Atlantic Time (US & Canada)", "ADT", "America/Anguilla", "15", 3))
    tmp.add(TZone("Newfoundland Standard Time", "CNT", "Canada/Newfoundland", "19", 4))
    tmp.add(TZone("Universal Time Coordinated", "UTC", "UTC", "21", 6))
    list = tmp
  }
  fun getFromOffset(tzOffset: Int): TZone {
    // Index 4 is the Mountain Time entry, which is returned when no zone has this offset.
    val theZone = list[4]
    val theZones = list.filter { it.tzOffset == tzOffset }
    if (theZones.isNotEmpty()) {
      return theZones[0]
    }
    return theZone
  }
  /**
   * Allows zones["..."] indexing syntax; an unknown identifier yields the Mountain Time entry
   * instead of failing.
   */
  operator fun get(shortIdentifier: String): TZone {
    val theZone = list[4]
    val theseZones = list.filter { it.shortIdentifier == shortIdentifier }
    if (theseZones.isNotEmpty()) {
      return theseZones[0]
    }
    return theZone
  }
}
