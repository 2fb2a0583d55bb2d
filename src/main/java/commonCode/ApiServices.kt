/*
 * Wraps the Api client in suspend calls for login, vehicle search, makes, models, locating and GPS
 * lookups. A single lazily built Api, using the locator's HTTP engine, serves every call. Most
 * results are asserted non-null with !!, so a null reply reaches the caller as a
 * NullPointerException.
 */
package commonCode

import classes.ReturnPassTimeUser

import commonCode.api.Api
import commonCode.classes.Device
import commonCode.classes.Location
import commonCode.classes.Make
import commonCode.classes.Model
import commonCode.classes.ParsedSearch
import commonCode.classes.Vehicle

class ApiServices {
    val platformServiceLocator = PlatformServiceLocator()
    /**
     * Built on first use, so no Api or engine exists until a call is made.
     */
    val commonApi: Api by lazy { Api(platformServiceLocator.httpClientEngine) }

    suspend fun login(username: String, password: String, dealerNumber: String): List<ReturnPassTimeUser> {
        return commonApi.login(username, password, dealerNumber)!!
    }

    suspend fun searchMake(searchParams: ParsedSearch, dealerNumber: String, api: String): List<Vehicle> {
        return commonApi.searchMake(searchParams, dealerNumber, api)!!
    }

    suspend fun searchMakeN(
        searchString: String,
        apiType: String,
        dealerNumber: String,
        api: String
    ): List<Vehicle> {
        return commonApi.searchMakeN(searchString, apiType, dealerNumber, api)!!
    }

    suspend fun getMakes(api: String): List<Make> {
        return commonApi.getMakes(api)!!
    }

    suspend fun locateVehicle(
        vehicle: Vehicle,
        device: Device,
        api: String
    ): String {
        // The only call here whose result is returned without a non-null assertion.
        return commonApi.locateVehicle(vehicle, device, api)
    }

    suspend fun getGPSLocation(vehicle: Vehicle, api: String, deviceId: String): List<Location> {
        return commonApi.getGPSLocation(vehicle, api, deviceId)!!
    }

    suspend fun getGPSLocationHistory(vehicle: Vehicle, api: String): List<Location> {
        return commonApi.getGPSLocationHistory(vehicle, api)!!
    }

    suspend fun getModels(
        make: String,
        api: String
    ): List<Model> {
        return commonApi.getModels(make, api)!!
    }
}
