package commonCode.classes

import com.russhwolf.settings.Settings
import com.russhwolf.settings.invoke

/**
 * The user's local objects; each keeps its state in the one Settings(), so it survives a restart.
 */
class LocalObjects {
    /**
     * All objects share this one store, so their keys ("dealer", "favoriteVehicles", "mapType",
     * ...) must stay distinct.
     */
    val settings = Settings()
    var dealer = Dealer(settings)
    var savedSearches = SavedSearches(settings)
    var favoriteVehicles = FavoriteVehicles(settings)
    var passTimeUser = PassTimeUser(settings)
    var appSettings = AppSettings(settings)
}
