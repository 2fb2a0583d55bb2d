/*
 * Fetches make names for the given api into list and checks, ignoring case, whether a typed make
 * matches one of them. get must run before makeFound, which returns false while list is empty.
 */
package commonCode.classes

import commonCode.ApiServices

class Makes(val apiServices: ApiServices, val api:String) {

    var list = listOf<Make>()

    // Loads the makes only once; later calls keep the cached list
    suspend fun get() {
        if (list.isNotEmpty())
            return
        list = apiServices.getMakes(api)
    }

    fun makeFound(passMake:String):Boolean {
        val localPass = passMake.toLowerCase()
        for (make in list) {
            val apiMake = make.make.toLowerCase()
            if (apiMake == localPass) {//Exact match
                return true
            } else if (localPass.length > 5 && make.make.toLowerCase().contains(localPass)) {
                return true
            }
        }
        return false
    }
}
