/*
 * Wraps one saved search string for the SavedSearches history.
 */
package commonCode.classes

data class SavedSearch (
    var search : String = ""
)
