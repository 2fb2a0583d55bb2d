/*
 * Api sends form-encoded POST requests through a Ktor HttpClient built on an injected engine and
 * turns the JSON replies into model lists. Each endpoint method builds Parameters and passes them
 * to doPost. doPost adds POST_BASE_URL, logs the call, and posts it. On a timeout, an exception or
 * a blank body it returns "" and fires the matching callback. Most endpoint methods parse a
 * non-blank reply with the shared json instance and return null when the reply is blank. The GPS
 * lookups first call getDevice to resolve a device id. Failures reach callers only through the
 * callback properties, so these must be assigned before a request to observe them.
 */
package commonCode.api

import classes.ReturnPassTimeUser

import commonCode.classes.Device
import commonCode.classes.Location
import commonCode.classes.Make
import commonCode.classes.Model
import commonCode.classes.ParsedSearch
import commonCode.classes.Vehicle

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.features.HttpRequestTimeoutException
import io.ktor.client.features.HttpResponseValidator
import io.ktor.client.features.HttpTimeout
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.Parameters

import kotlinx.serialization.builtins.list
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration

import java.net.SocketTimeoutException

class Api(clientEngine: HttpClientEngine) {
    /**
     * ignoreUnknownKeys lets the server add fields without breaking parsing, and isLenient accepts
     * JSON that is not strict, such as unquoted strings.
     */
    val json: Json = Json(JsonConfiguration(isLenient = true, ignoreUnknownKeys = true, serializeSpecialFloatingPointValues = true, useArrayPolymorphism = true))

    var mockLocation: Location = Location(
        address = "100 Example Road, Sampletown, ZZ  00000, Examplia",
        latitude = 39.70554,
        longitude = -105.129488,
        created = "2019-12-18T18:29:28.163",
        createdDate = "12/18/2019 6:29 PM",
        heading = "0",
        locateType = "Auto"
    )
    
    /**
     * All callbacks are optional, and a null callback means the event is dropped; they run on
     * whichever coroutine performs the request.
     */
    var onConsoleEvent: ((String?) -> Unit)? = null
    var onSMSResponse: ((String?) -> Unit)? = null
    var onRequestError: ((Int, String?) -> Unit)? = null
    var onRequestNoData: (() -> Unit)? = null
    var onRequestException: ((String) -> Unit)? = null
    var onRequestTimeout: (() -> Unit)? = null
    
    private val client = HttpClient(clientEngine) {
        // A request running longer than 5000 ms fails with HttpRequestTimeoutException, which
        // doPost reports as a timeout.
        install(HttpTimeout) {
            requestTimeoutMillis = 5000
        }
        HttpResponseValidator {
            validateResponse { response: HttpResponse ->
                val statusCode = response.status.value
                // Only status 200 counts as success, so any other code, including other 2xx codes,
                // is reported through onRequestError with the code and the response's text form.
                when (statusCode) {
                    200 -> {
                    
                    }
                    else -> {
                        onConsoleEvent?.invoke("[REQUEST RESPONSE] -> $response")
                        onRequestError?.invoke(statusCode, response.toString())
                    }
                }
            }

            // The handler only reports the exception and does not swallow it, so it still reaches
            // doPost's catch, and one failure can fire both this callback and doPost's.
            handleResponseException { exception: Throwable ->
                onConsoleEvent?.invoke("[REQUEST EXCEPTION] -> ${exception.message}")
                onRequestException?.invoke(exception.message ?: exception.toString())
            }
        }
    }
    
    /**
     * The url is used as given, without the POST_BASE_URL prefix, and nothing is caught, so any
     * failure propagates to the caller.
     */
    suspend fun doGet(url: String, _client: HttpClient = client): String {
        return _client.get {
            url(url)
        }
    }
    
    suspend fun doPost(url: String, passBody: Parameters = Parameters.Empty, _client: HttpClient = client): String {
        // For example, login passes CHECK_LOGIN, so the request goes to POST_BASE_URL followed by
        // CHECK_LOGIN.
        val postUrl = "$POST_BASE_URL$url"
        // the password is left out of the console output
        val loggedBody = Parameters.build {
            appendAll(passBody)
            remove("password")
        }
        onConsoleEvent?.invoke("[POST] -> ${url + loggedBody.toString()}")
        val result: String
        // A timeout fires onRequestTimeout and any other failure onRequestException; the caller
        // cannot tell them apart, because all of them return "".
        try {
            result = _client.post {
                url(postUrl)
                body = FormDataContent(passBody)
            }
        } catch (exception: Exception) {
            // The request timeout, or the engine's own socket timeout, whichever comes first.
            if (exception is HttpRequestTimeoutException || exception is SocketTimeoutException) {
                onConsoleEvent?.invoke("[REQUEST TIMEOUT]")
                onRequestTimeout?.invoke()
            } else {
                onConsoleEvent?.invoke("[REQUEST EXCEPTION] -> UNKNOWN")
                onRequestException?.invoke("[REQUEST EXCEPTION] -> UNKNOWN")
            }
            return ""
        }
        // An empty or whitespace-only body counts as no data, and returning "" makes every
        // caller's isNotBlank check skip parsing.
        if (result.isNotBlank()) {
            onConsoleEvent?.invoke("[POST:RESPONSE] -> $result")
            return result
        } else {
            onConsoleEvent?.invoke("[REQUEST NO DATE RETURNED]")
            onRequestNoData?.invoke()
            return ""
        }
    }
    
    /**
     * Returns null for a blank reply, a JSON null, or a reply that fails to parse; the field app
     * is always sent as "LT".
     */
    suspend fun login(username: String, password: String, dealerNumber: String): List<ReturnPassTimeUser>? {
        var result: List<ReturnPassTimeUser>? = null
        val body = Parameters.build {
            append("username", username)
            append("password", password)
            append("dealernumber", dealerNumber)
            append("app", "LT")
        }
        val url = CHECK_LOGIN
        val returnedData = doPost(url = url, passBody = body)
        if (returnedData.isNotBlank()) {
            try {
                // The nullable list serializer maps a literal JSON null to null, and the empty
                // catch also leaves result null on malformed JSON, unlike the other endpoints,
                // where parse errors propagate.
                result = json.parse(ReturnPassTimeUser.serializer().list.nullable, returnedData)
            } catch (e: Exception) {
            
            }
        }
        return result
    }
    
    /**
     * Sends the locate command through the SMS endpoint and returns the raw reply, which is "" on
     * any failure; the same text goes to onSMSResponse.
     */
    suspend fun locateVehicle(vehicle: Vehicle, device: Device, api: String): String {
        val body = Parameters.build {
            append("api", api)
            // cnum and carrier must be set; if either is null, !! throws before any request is
            // sent.
            append("cnum", device.cnum!!)
            append("carrier", device.carrier!!)
            append("cmd", "locate")
        }
        val url = SEND_SMS
        val returnedData = doPost(url = url, passBody = body)
        onSMSResponse?.invoke(returnedData)
        return returnedData
    }
    
    /**
     * A non-blank reply that is not a JSON list of makes throws from json.parse to the caller.
     */
    suspend fun getMakes(api: String): List<Make>? {
        var result: List<Make>? = null
        val body = Parameters.build {
            append("api", api)
        }
        val url = GET_MAKES
        val returnedData = doPost(url = url, passBody = body)
        if (returnedData.isNotBlank()) {
            result = json.parse(Make.serializer().list, returnedData)
        }
        return result
    }

    /**
     * Same pattern as getMakes, with the chosen make narrowing the model list.
     */
    suspend fun getModels(make: String, api: String): List<Model>? {
        var result: List<Model>? = null
        val body = Parameters.build {
            append("make", make)
            append("api", api)
        }
        val url = GET_MODELS
        val returnedData = doPost(url = url, passBody = body)
        if (returnedData.isNotBlank()) {
            result = json.parse(Model.serializer().list, returnedData)
        }
        return result
    }

    suspend fun getDevice(vehicle: Vehicle, api: String): List<Device>? {
        var result: List<Device>? = null
        val body = Parameters.build {
            // serialNumber must be non-null, or !! throws before the request.
            append("serialnumber", vehicle.serialNumber!!)
            append("api", api)
        }
        val url = GET_DEVICE
        val returnedData = doPost(url = url, passBody = body)
        if (returnedData.isNotBlank()) {
            result = json.parse(Device.serializer().list, returnedData)
        }
        return result
    }
    
    /**
     * When passDeviceId is blank, the id comes from the first device that getDevice returns for
     * the vehicle's serial number.
     */
    suspend fun getGPSLocation(vehicle: Vehicle, api: String, passDeviceId: String = ""): List<Location>? {
        var result: List<Location>? = null
        var devId = passDeviceId
        
        if (devId.isBlank()) {
            val devices = getDevice(vehicle, api)
            // If getDevice returns null after a blank reply, !! throws NullPointerException, while
            // an empty device list returns null.
            if (devices!!.count() > 0) {
                devId = devices[0].deviceId!!
            } else {
                return null
            }
        }
        
        val body = Parameters.build {
            append("imsi", devId)
            append("api", api)
            append("tz", "")
            append("dls", "")
        }
        val url = GET_DEVICE_GPS_POSITION
        val returnedData = doPost(url = url, passBody = body)
        if (returnedData.isNotBlank()) {
            result = json.parse(Location.serializer().list, returnedData)
        }
        return result
    }
    
    /**
     * Unlike getGPSLocation, this takes no device id and always looks the device up first, so one
     * call makes two requests.
     */
    suspend fun getGPSLocationHistory(vehicle: Vehicle, api: String): List<Location>? {
        var result: List<Location>? = null
        var device: Device
        val devices = getDevice(vehicle, api)
        if (devices!!.count() > 0) {
            device = devices.get(0)
        } else {
            return null
        }
        
        val body = Parameters.build {
            // The first device must have a deviceId, or !! throws here.
            append("imsi", device.deviceId!!)
            append("api", api)
            append("tz", "")
            append("dls", "")
        }
        val url = GET_DEVICE_GPS_HISTORY
        val returnedData = doPost(url = url, passBody = body)
        if (returnedData.isNotBlank()) {
            result = json.parse(Location.serializer().list, returnedData)
        }
        return result
    }

    /**
     * Make, model and year come from the parsed search and go out as separate fields, scoped to
     * the dealer number.
     */
    suspend fun searchMake(searchParams: ParsedSearch, dealernumber: String, api: String): List<Vehicle>? {
        var result: List<Vehicle>? = null
        val body = Parameters.build {
            append("make", searchParams.make)
            append("model", searchParams.model)
            append("year", searchParams.year)
            append("dealernumber", dealernumber)
            append("api", api)
        }
        val url = SEARCH_MAKE
        val returnedData = doPost(url = url, passBody = body)
        if (returnedData.isNotBlank()) {
            result = json.parse(Vehicle.serializer().list, returnedData)
        }
        return result
    }

    /**
     * The search text and apiType go out unchanged as searchstr and searchtype, and the server
     * interprets them.
     */
    suspend fun searchMakeN(
        searchString: String,
        apiType: String,
        dealernumber: String,
        api: String
    ): List<Vehicle>? {
        var result: List<Vehicle>? = null
        val body = Parameters.build {
            append("searchstr", searchString)
            append("searchtype", apiType)
            append("dealernumber", dealernumber)
            append("api", api)
        }
        val url = SEARCH_N
        val returnedData = doPost(url = url, passBody = body)
        if (returnedData.isNotBlank()) {
            result = json.parse(Vehicle.serializer().list, returnedData)
        }
        return result
    }

}
