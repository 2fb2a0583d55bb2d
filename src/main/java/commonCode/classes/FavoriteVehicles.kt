package commonCode.classes

import com.russhwolf.settings.Settings

/**
 * Favorite serial numbers, stored under "favoriteVehicles" with each entry followed by "|";
 * vehicles holds the last search's vehicles, from which the favorites are listed.
 */
class FavoriteVehicles(val settings: Settings) {
    var serialNumbers = mutableListOf<String>()
    var vehicles = mutableListOf<Vehicle>()

    fun get() {
        // Blank pieces are dropped, so "a|b|" gives [a, b] and nothing stored gives an empty list.
        serialNumbers = settings.getString("favoriteVehicles").split("|").filter { it.isNotBlank() }.toMutableList()
    }

    fun set() {
        var prefsString = ""
        serialNumbers.forEach {
            // Each serial is followed by "|": [a, b] is stored as "a|b|".
            prefsString += "$it|"
        }
        settings.putString("favoriteVehicles", prefsString)
    }

    fun addFavorite(serialNumber: String) {
        // A duplicate is ignored and nothing is written.
        if (!serialNumbers.contains(serialNumber)) {
            serialNumbers.add(serialNumber)
            set()
        }
    }

    fun removeFavorite(serialNumber: String) {
        if (serialNumbers.remove(serialNumber)) {
            set()
        }
    }

    // returns the position in the favorites or -1
    fun isFavorite(serialNumber: String): Int {
        return serialNumbers.indexOf(serialNumber)
    }

    fun getFavoriteVehicleList(): List<Vehicle> {
        // Keeps the order of the last search; favorites not in that search are not listed.
        return vehicles.filter { isFavorite(it.serialNumber ?: "") > -1 }
    }

    fun clearVehicleFavorites() {
        serialNumbers.clear()
        // Removes the key; a later get() still gives an empty list. vehicles is left as it is.
        settings.remove("favoriteVehicles")
    }
}
