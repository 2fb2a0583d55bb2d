package commonCode.classes

import com.russhwolf.settings.Settings

/**
 * Map type ("ROAD" or "SATELLITE") and map zoom level, kept in settings.
 */
class AppSettings(val settings: Settings) {
    fun getMapType(): String {
        // These defaults apply until a value is stored: "ROAD" and zoom 15.
        return settings.getString("mapType", "ROAD")
    }

    fun getMapZoomLevel(): Int {
        return settings.getInt("mapZoomLevel", 15)
    }

    fun setMapType(mapType: String) {
        settings.putString("mapType", mapType)
    }

    fun setMapZoomLevel(zoomLevel: Int) {
        settings.putInt("mapZoomLevel", zoomLevel)
    }
}
