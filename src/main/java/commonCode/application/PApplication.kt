package commonCode.application

import classes.ReturnPassTimeUser
import commonCode.ApiServices
import commonCode.classes.Device
import commonCode.classes.LocalObjects
import commonCode.classes.Location
import commonCode.classes.Makes
import commonCode.classes.Models
import commonCode.classes.ParsedSearch
import commonCode.classes.SavedSearch
import commonCode.classes.Vehicle
import commonCode.doActualLocateVehicle
import commonCode.returnTimeSince

/**
 *
 * master application class for storing essentials
 *
 */

class PApplication {

    // Used to store the current list type
    companion object {
        /**
         * Sort-mode codes are plain Ints; the NORMAL and NEWEST pairs share the values 0 and 1, so
         * a favorites mode and a saved mode compare equal.
         */
        val FAVORITES_SORT_NORMAL = 0
        val FAVORITES_SORT_NEWEST = 1

        val SAVED_SORT_NORMAL = 0
        val SAVED_SORT_NEWEST = 1
    }

    // callback for login response
    var onLoginResponse: ((Long) -> Unit)? = null
    // callback for SMS response
    var onSMSResponse: ((String) -> Unit)? = null

    // callback for vehicle located
    var onVehicleLocated: ((Location, Int) -> Unit)? = null

    // track if we got a new location
    private var gotNew: Boolean = false

    // login result values
    val LOGIN_RESULT_ERROR = -1L
    /**
     * OK is 0 and is compared against loginResponse from the API, so it must match the value the
     * service returns for success.
     */
    val LOGIN_RESULT_OK = 0L
    val LOGIN_RESULT_BAD_USER = 2L
    val LOGIN_RESULT_BAD_PASSWORD = 4L

    // locate vehicle event results
    val LOCATED_SAME_LOCATION = 1
    /**
     * NEW_LOCATION is 0 and SAME_LOCATION is 1; doGPSLocation passes one of these as the second
     * argument of onVehicleLocated.
     */
    val LOCATED_NEW_LOCATION = 0
    val LOCATED_NO_DEVICE = 2
    val LOCATED_COMPLETED = 3

    // user's local objects (dealer, user, settings, etc..)
    var localObjects = LocalObjects()

    // search fields
    val APIVIN = "VIN"
    val APIStockNumber = "ISN"
    val APISerialNumber = "SN"

    // locate vehicle settings
    val gpsCount = 30
    val gpsDelay = 1000

    // API services
    var apiServices = ApiServices()

    // Access Points
    var api = "YOUR_API_KEY"                                                                          // API access key

    // Objects & Lists
    var makes = Makes(apiServices, api)
    var models = Models(apiServices, api)

    // get initial values from local objects and do some settings
    fun initialize() {
        // get local objects
        localObjects.dealer.get()
        localObjects.savedSearches.get()
        localObjects.favoriteVehicles.get()
        localObjects.passTimeUser.checkLoggedIn()

        // watch common api SMS event
        apiServices.commonApi.onSMSResponse = { s: String? ->
            onSMSResponse?.invoke(s ?: "")
        }
    }

    /**
     *
     * Lists and objects functions
     *
     */

    // call to get a list of makes from the API based on user's Dealer
    suspend fun getMakes() {
        makes.get()
    }

    // call to get a list of models from the API based on user's Dealer
    suspend fun getModels(make: String) {
        models.get(make)
    }

    // returns true if the supplied make is a valid make
    fun checkMake(make: String): Boolean {
        return makes.makeFound(make)
    }

    // returns true if the supplied model is a valid model
    fun checkModel(model: String): Boolean {
        return models.modelFound(model)
    }

    // returns a human readable zoom levels
    fun returnZoomLevelText(zoomLevel: Int = getMapZoomLevel()): String {
        // Only 10, 15 and 20 have text; any other zoom level yields an empty string.
        return when(zoomLevel) {
            10 -> "City Level"
            15 -> "Street Level"
            20 -> "Building Level"
            else -> ""
        }
    }

    /**
     *
     * user functions
     *
     */


    // login function for user
    // returns null or logged in user
    suspend fun login(username: String, password: String, dealerNumber: String, overrideLoggedIn: Boolean = false): ReturnPassTimeUser? {
        // are we already logged in?
        if (!localObjects.passTimeUser.loggedIn || overrideLoggedIn) {
            var lpr: List<ReturnPassTimeUser>? = null                                                    // holder for return data

            // call the API to log user in (this performs the login and returns the ReturnUser data)
            lpr = apiServices.login(username, password, dealerNumber)                                   // get a user object from the API

            // did we get a response from the API?
            if (lpr.count() > 0) {
                // we have a clue, what is it?
                if (lpr[0].loginResponse!! == LOGIN_RESULT_OK) {                                                // did we log in OK?
                    // let's do this...
                    try {
                        // log the user in properly
                        localObjects.dealer.number = dealerNumber                                       // set the dealer selected by the user
                        localObjects.dealer.set()
                        localObjects.passTimeUser.passTimeUser = lpr[0]                                           // create a passtime user based on the api return
                        // The user is persisted before the key is switched and the callback fires,
                        // so a failing set() leaves the key as it was and fires only the error.
                        localObjects.passTimeUser.set()
                        // From here on every API call uses the key returned for this user rather
                        // than the initial value.
                        api = localObjects.passTimeUser.passTimeUser!!.API!!

                        onLoginResponse?.invoke(localObjects.passTimeUser.passTimeUser!!.loginResponse!!)
                    }
                        // catch used when there's an error...
                    catch (e: Exception) {
                        onLoginResponse?.invoke(LOGIN_RESULT_ERROR)
                        localObjects.passTimeUser.clear()
                        apiServices.commonApi.onConsoleEvent?.invoke("User login error.")
                    }
                }
                    // we didn't log in OK?
                else {
                    // Non-OK codes such as BAD_USER (2) or BAD_PASSWORD (4) are passed to the
                    // callback unchanged.
                    onLoginResponse?.invoke(lpr[0].loginResponse!!)
                    apiServices.commonApi.onConsoleEvent?.invoke("User login result: " + lpr[0].loginResponse!!)                         // debugging message
                    localObjects.passTimeUser.clear()
                }
            }
                // we have nothing!
            else {
                onLoginResponse?.invoke(LOGIN_RESULT_ERROR)
                localObjects.passTimeUser.clear()
                apiServices.commonApi.onConsoleEvent?.invoke("User login error.")
            }
        }
        // user is already logged in?
        else {
            apiServices.commonApi.onConsoleEvent?.invoke("User already logged in.")
        }

        // return logged in user's data
        return localObjects.passTimeUser.passTimeUser
    }

    // removes all saved searches from local storage
    fun clearSavedSearchs() {
        localObjects.savedSearches.clear()
    }

    // removes all favorite vehicles from local storage
    fun clearFavoriteVehicles() {
        localObjects.favoriteVehicles.clearVehicleFavorites()
    }

    // call this to add search to saved searches
    fun saveSearch(searchString: String) {
        localObjects.savedSearches.addSearch(searchString)
    }

    // call to remove search from the list
    fun removeSearch(searchString: String) {
        localObjects.savedSearches.remove(searchString)
    }

    // call to return the array of saved searches
    fun getSearchList(): List<SavedSearch> {
        return  localObjects.savedSearches.list
    }

    // call to add vehicle serial number to favorites
    fun addFavoriteVehicle(vehicleSerialNumber: String) {
        localObjects.favoriteVehicles.addFavorite(vehicleSerialNumber)
    }

    // call to remove vehicle serial number from favorites
    fun removeFavoriteVehicle(vehicleSerialNumber: String) {
        localObjects.favoriteVehicles.removeFavorite(vehicleSerialNumber)
    }

    // call to log user out of the app
    fun logout() {
        localObjects.passTimeUser.clear()
    }

    // call to get map type as text
    fun getMapType(): String {
        return localObjects.appSettings.getMapType()
    }

    // call to return maps zoom level as a number
    fun getMapZoomLevel(): Int {
        return localObjects.appSettings.getMapZoomLevel()
    }

    // call to set map type as text
    fun setMapType(mapType: String) {
        localObjects.appSettings.setMapType(mapType)
    }

    // call to set maps zoom level as a number
    fun setMapZoomLevel(zoomLevel: Int) {
        localObjects.appSettings.setMapZoomLevel(zoomLevel)
    }

    /**
     *
     * methods for getting vehicles to the GUI
     *
     */


    // call this to locate supplied vehicle and get results in onVehicleLocated callback along with status
    suspend fun locateVehicle(vehicle: Vehicle): Boolean {
        // get device data for the vehicle that was selected
        apiServices.commonApi.onConsoleEvent?.invoke("Locate Vehicle")
        // Results arrive through onVehicleLocated, not the return value; this method returns true
        // whatever the outcome.
        doLocateVehicle(vehicle)

        // we're done...
        // return true if we located a vehicle
        return true
    }

    // locates a supplied vehicle
    suspend fun doLocateVehicle(vehicle: Vehicle) {
        doActualLocateVehicle(this, vehicle)
    }

    // call this to get locations array for supplied vehicle
    suspend fun getGPSLocation(vehicle: Vehicle, deviceId: String = ""): List<Location> {
        // get gps locations for vehicle (and supplied deviceId if supplied)
        var gpsLocations: List<Location>? = apiServices.commonApi.getGPSLocation(vehicle, api, deviceId)

        // did we get a response from the API
        if (gpsLocations != null){
                // set time since last check
                for (location in gpsLocations) {
                    // Each location needs created plus the user's ITZOffset and daylight-savings
                    // flag; a logged-out user makes these lookups throw.
                    location.timeSince = returnTimeSince(location.created!!, localObjects.passTimeUser.passTimeUser?.ITZOffset!!, localObjects.passTimeUser.passTimeUser?.isDayLightSavings!!)
                }
        }
            // nope...
        else{
            // set an empty list
            gpsLocations = listOf()
        }

        // return our list
        return  gpsLocations
    }

    // call this to get location history array for supplied vehicle
    suspend fun getGPSLocationHistory(vehicle: Vehicle): List<Location> {
        // get gps locations for vehicle
        val gpsLocations = apiServices.commonApi.getGPSLocationHistory(vehicle, api)

        // set time since last check
        for (location in gpsLocations!!) {
            location.timeSince = returnTimeSince(location.created!!, localObjects.passTimeUser.passTimeUser?.ITZOffset!!, localObjects.passTimeUser.passTimeUser?.isDayLightSavings!!)
        }

        // return our list
        return gpsLocations
    }


    // call this to return array of vehicles based on supplied search string
    // will add search string to local search list is addToSearch is true
    suspend fun getVehicles(searchString: String, addToSearch: Boolean = true): List<Vehicle> {
        // not blank and add it to local search storage?
        if (!searchString.isBlank() && addToSearch) {
            // add search to local search storage
            localObjects.savedSearches.addSearch(searchString)
        }


        // Parsing fetches makes first, so the make list is current for this search.
        val parsedSearch = parseSearch(searchString)
        // Keyed by serial number: a vehicle found by several lookups appears once, and the later
        // lookup's object replaces the earlier one.
        val mapOfVehicles = HashMap<String, Vehicle>()

        // find vehicles and search!
        var vehicles: List<Vehicle> = listOf()

        // do different searchN methods based on the parsed search
        // lookup 6 character, vin or any
        if (!parsedSearch.vin.isBlank()) {
            vehicles = getVehiclesSearchN(parsedSearch.vin, APIVIN, localObjects.dealer.number, api)
            addToList(mapOfVehicles, vehicles)
        }
        // lookup by serial
        if (!parsedSearch.serialNumber.isBlank()) {
            // find vehicle by serial number - outputs to vehicles
            vehicles = getVehiclesSearchN(parsedSearch.serialNumber, APISerialNumber, localObjects.dealer.number, api)
            addToList(mapOfVehicles, vehicles)
        }
        // lookup by stock
        if (!parsedSearch.stockNumber.isBlank()) {
            // find vehicle by stock - outputs to vehicles
            vehicles = getVehiclesSearchN(parsedSearch.stockNumber, APIStockNumber, localObjects.dealer.number, api)
            addToList(mapOfVehicles, vehicles)
        }

        // do normal search method if we got a make/model
        if (!(parsedSearch.make.isBlank() && parsedSearch.model.isBlank())) {
            vehicles = getVehiclesSearchMake(parsedSearch, localObjects.dealer.number, api)
            addToList(mapOfVehicles, vehicles)
        }

        // we found nothing yet, lets call our normal search method
        if ((parsedSearch.make.isBlank() &&
                        parsedSearch.model.isBlank() &&
                        parsedSearch.vin.isBlank() &&
                        parsedSearch.stockNumber.isBlank() &&
                        parsedSearch.serialNumber.isBlank())) {
            vehicles = getVehiclesSearchMake(parsedSearch, localObjects.dealer.number, api)
            addToList(mapOfVehicles, vehicles)
        }

        // empty favoriteVehicles storage
        localObjects.favoriteVehicles.vehicles.clear()

        // loop thru vehicles, set favorites, add vehicle to sorted array
        for ((key, value) in mapOfVehicles) {
            // set favorite data and add vehicle to sort array
            value.favoritePosition = isFavorite(value.serialNumber!!)                                       // >-1 if vehicle is found in favorites list
            value.isFavorite = value.favoritePosition > -1

            localObjects.favoriteVehicles.vehicles.add(value)
        }

        // d'ah, we're done
        return mapOfVehicles.values.toList()
    }

    // adds vehicles with a serial number to the map, keyed by serial number
    fun addToList(vehicles: HashMap<String, Vehicle>, vehicleList: List<Vehicle>) {
        for (vehicle in vehicleList) {
            // Vehicles without a serial number cannot be keyed and are dropped.
            if (vehicle.serialNumber != null) {
                vehicles.put(vehicle.serialNumber!!, vehicle)
            }
        }
    }

    // call this to return array of vehicles based on supplied saved search string
    // this is just like a getVehicles call, but checks the saved search status after the vehicles are returned
    suspend fun getFavoriteVehicles(searchString: String, addToSearch: Boolean = true): List<Vehicle> {
        // reload the vehicles first
        getVehicles(searchString, addToSearch)

        // return favorite vehicles list collected from getVehicles() call
         return localObjects.favoriteVehicles.getFavoriteVehicleList()
    }

    // call this to do a search based on supplied search string
    // this is called for vin, serial number and stock number searches
    suspend fun getVehiclesSearchN(searchString: String, apiType: String, dealerNumber: String, api: String): List<Vehicle> {
        return apiServices.searchMakeN(searchString, apiType, dealerNumber, api)
    }

    // call this to get vehicles from the API based on the parsed search (make/model)
    // this is also used as the normal search when nothing specific was found
    suspend fun getVehiclesSearchMake(searchParams: ParsedSearch, dealerNumber: String, api: String): List<Vehicle> {
        return apiServices.searchMake(searchParams, dealerNumber, api)
    }

    // call this to check for favorite
    // returns -1 for NO or the position
    fun isFavorite(serialNumber: String): Int {
        return localObjects.favoriteVehicles.isFavorite(serialNumber)
    }

    /**
     * Returns true only when a location newer than compVehiclenID is found; both outcomes are also
     * reported through onVehicleLocated.
     */
    suspend fun doGPSLocation(index: Int, device: Device, vehicle: Vehicle, compVehiclenID: Long): Boolean {
        // debugging
        apiServices.commonApi.onConsoleEvent?.invoke("Get Location Try #" + index)

        // get list from API using supplied device and vehicle
        var gpsLocation = try {
            var result: List<Location>? = apiServices.commonApi.getGPSLocation(vehicle, api, device.deviceId!!)
            // Only the first location returned is used; an empty result throws here and is turned
            // into null by the outer catch.
            var location = result?.get(0)
            try {
                // A failure computing timeSince is ignored so the location is still reported
                // without it.
                location?.timeSince = returnTimeSince(location?.created!!, localObjects.passTimeUser.passTimeUser?.ITZOffset!!, localObjects.passTimeUser.passTimeUser?.isDayLightSavings!!)
            } catch (e: Exception) { }

            location
        } catch (e: Exception) {
            null
        }

        // do we have a valid location that has a larger nID than compVehiclenID?
        if (gpsLocation != null && gpsLocation.nID!! > compVehiclenID) {
            // debugging & output
            apiServices.commonApi.onConsoleEvent?.invoke("Got new location.")
            onVehicleLocated?.invoke(gpsLocation, LOCATED_NEW_LOCATION)

            // we're done, return
            return true
        }

        // let the user know we weren't able to locate a vehicle; with no location at all, an empty
        // one is reported, as for the other statuses
        apiServices.commonApi.onConsoleEvent?.invoke("Same location.")
        onVehicleLocated?.invoke(gpsLocation ?: Location(), LOCATED_SAME_LOCATION)

        // we're done, return
        return false
    }

    // call this to parse search string into class based on string found
    // supply searchString to parse
    // returns the search form values
    suspend fun parseSearch(searchString: String): ParsedSearch {
        // Splitting on single spaces means double or trailing spaces produce empty tokens; the loop
        // after the make skips them.
        val searches = searchString.split(" ")
        val parsedSearch = ParsedSearch()

        var makeTemp = ""
        var searchFoundCount = 0

        parsedSearch.raw = searchString                                                // set our raw search string

        // Makes are loaded here because the loop below matches tokens against them.
        getMakes()

        // go thru the search terms...
        for (s in searches){
            // check if make
            makeTemp = if (makeTemp.length > 0) "$makeTemp $s" else s

            if (makes.makeFound(makeTemp)) {
                parsedSearch.make = makeTemp
                // Counts the words of the longest matching prefix so they are skipped below; for
                // "Land Rover Defender" with only "Land Rover" matching, parsing resumes at "Defender".
                searchFoundCount = makeTemp.split(" ").size
            }
        }

        // just the rest of the array
        for (s in searches.subList(searchFoundCount, searches.size)){
            if (s.isEmpty()) continue
            // check for 4 or 8 long
            var processed = false
            val regex = "^[0-9]*$".toRegex()                                            // numbers only regex

            // if it's only numbers and 4 or 8 long, then it must be stock or serial...
            if (s.matches(regex)){
                // A 4-digit token fills both year and stock number, for example "2019".
                if (s.length == 4 && s.matches(regex)){                                             // year (and/or) stock
                    parsedSearch.year = s
                    parsedSearch.stockNumber = s

                    processed = true
                }
                // An 8-digit token fills both serial and stock number.
                if (s.length == 8 && s.matches(regex)){                                             // serial number
                    parsedSearch.serialNumber = s
                    parsedSearch.stockNumber = s

                    processed = true
                }
            }
            // pretty sure it's not a stock or serial... let's make sure it ain't a vin...
            if (!processed){
                // check for vin
                if (!processed && s.length == 6) {                                                  // could be vin, stock or model
                    try{
                        parsedSearch.vin = s
                        parsedSearch.stockNumber = s

                        if (parsedSearch.model.length == 0) parsedSearch.model = s

                        processed = true
                    }
                    catch (e: Exception){

                    }
                }
                // we really don't know what this could be...
                // all of the assumption cases have been filtered so now we must assume
                // it's a model since we just ran all other possible options!
                if (!processed) {                                          // must be model?
                    // Any other token becomes the model only if none is set; the first such token
                    // wins.
                    if (parsedSearch.model.length == 0) parsedSearch.model = s
                    parsedSearch.stockNumber = s
                }
            }
        }

        // we're done here...
        return parsedSearch
    }
}
