package commonCode.classes

import com.russhwolf.settings.Settings

/**
 * The dealer number the user logged in with, stored under the "dealer" settings key.
 */
class Dealer(val settings: Settings) {
    var number: String = ""

    fun set() {
        settings.putString("dealer", number)
    }

    fun get() {
        // Reads "" when no dealer has been stored.
        number = settings.getString("dealer")
    }
}
