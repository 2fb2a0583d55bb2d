/*
 * Keeps a most-recent-first history of lowercase searches, persisted as one pipe-separated string
 * under "savedSearches"; every change rewrites that whole string through set.
 */
package commonCode.classes

import com.russhwolf.settings.Settings
import commonCode.application.PApplication

class SavedSearches(val settings: Settings) {
    var list = mutableListOf<SavedSearch>()
    var onSavedSearchsRetrieved: ((list: MutableList<SavedSearch>)->Unit)? = null
    var onSearchStringAdded: ((addedSearch: String, allSavedSearches: MutableList<SavedSearch>)->Unit)? = null

    fun addSearch(searchString: String) {

        val search = searchString.toLowerCase()

        // Data class equality drops the earlier copy, so re-adding moves it to the front:
        // ["b","a"] plus "A" gives ["a","b"].
        list.remove(SavedSearch(search))

        list.add(0, SavedSearch(search))

        set()

        onSearchStringAdded?.invoke(search, list)
    }

    fun clear() {
        list.clear()
        settings.remove("savedSearches")

    }

    fun remove(searchString: String) {
        val search = searchString.toLowerCase()
        if (list.removeAll { it.search == search }) {
            set()
        }
    }

    fun set() {
        var prefsString = ""
        list.forEach {
            // Each entry gets a trailing separator, so ["a","b"] is stored as "a|b|".
            prefsString += "${it.search}|"
        }
        settings.putString("savedSearches", prefsString)
    }

    fun get(sortType: Int = PApplication.SAVED_SORT_NEWEST) {
        val settingsSearches = settings.getString("savedSearches")
        if(settingsSearches != null) {
            // An empty list stored as "" splits into one empty entry, which the removal below also
            // discards, leaving the list empty.
            val split = settingsSearches.split("|")
            list.clear()
            split.forEach {
                list.add(SavedSearch(it))
            }
            // the stored string ends with a separator, so the last entry is empty
            list.removeAt(list.size - 1)
        }

        onSavedSearchsRetrieved?.invoke(list)
    }

}
