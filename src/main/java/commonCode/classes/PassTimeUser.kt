/*
 * Stores the signed-in user as JSON under the "user" settings key and tracks the logged-in state.
 * set saves passTimeUser and reports true to onLoggedInStatusChanged, clear deletes the key and
 * reports false, and checkLoggedIn restores a saved user by parsing it and then calling set.
 */
package commonCode.classes

import classes.ReturnPassTimeUser
import com.russhwolf.settings.Settings
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration

class PassTimeUser(val settings: Settings) {
    var loggedIn: Boolean = false
    var passTimeUser: ReturnPassTimeUser? = null
    var onLoggedInStatusChanged: ((loggedIn: Boolean)->Unit)? = null

    val json = Json(
        JsonConfiguration(
            ignoreUnknownKeys = true,
            isLenient = true,
            serializeSpecialFloatingPointValues = true,
            useArrayPolymorphism = true
        )
    )

    fun set() {
        // passTimeUser must be assigned first; the !! throws when it is null.
        val stringPassTimeUser = json.stringify(ReturnPassTimeUser.serializer(), passTimeUser!!)
        settings.putString("user", stringPassTimeUser)
        loggedIn=true
        onLoggedInStatusChanged?.invoke(true)
    }

    fun clear() {
        settings.remove("user")
        loggedIn=false
        onLoggedInStatusChanged?.invoke(false)
    }

    fun checkLoggedIn() {
        val json = Json(
            JsonConfiguration(
                ignoreUnknownKeys = true,
                isLenient = true,
                serializeSpecialFloatingPointValues = true,
                useArrayPolymorphism = true
            )
        )
        val serializer = ReturnPassTimeUser.serializer()
        val settingsPassTimeUser = settings.getString("user")
        // A missing or blank entry marks the user logged out without firing the callback.
        if(settingsPassTimeUser.isNullOrBlank()) {
            loggedIn = false
        }else{
            try {
                // set here rewrites the same JSON and fires the callback with true.
                passTimeUser = json.parse(serializer, settingsPassTimeUser)
                set()
            }catch(error: Exception) {
                // a stored user that cannot be parsed is ignored
            }

        }

    }
}
