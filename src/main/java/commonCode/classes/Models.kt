/*
 * Fetches one make's models into list and checks a typed model against them, ignoring case; each
 * get call refetches and replaces list.
 */
package commonCode.classes

import commonCode.ApiServices

class Models(val apiServices: ApiServices, val api:String) {

    var list = listOf<Model>()

    suspend fun get(make:String) {
        list = apiServices.getModels(make,api)
    }

    fun modelFound(passModel:String):Boolean {
        val localPass = passModel.toLowerCase()
        for (model in list) {
            // Any substring counts, so an empty query matches whenever list has an entry.
            if (model.model.toLowerCase().contains(localPass)) {
                return true
            }
        }
        return false
    }
}
