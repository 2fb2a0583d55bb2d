/*
 * DealerServer: a stand-in for the dealer server, written for this project.
 *
 * The real dealer server is not available, so this small HTTP server answers the app's requests
 * (see commonCode/api/Api.kt and Endpoints.kt) on this machine. Every request is a POST of
 * form fields (application/x-www-form-urlencoded, UTF-8) to <base>/<Endpoint>; every answer is a
 * JSON array computed from the request and from the data file (stubs/dealer-data.json), which is
 * read once at construction and kept in memory. Locates add positions in memory only; nothing is
 * written back to the file. The "api" key field is not checked.
 *
 * Use:  DealerServer(0).start() ... stop()   or   main: [port] [dataFile]
 */
package dealerserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit

/** Device times are Mountain time, as on the real server. */
private val MOUNTAIN: ZoneId = ZoneId.of("America/Denver")
private val CREATED: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
private val DISPLAY: DateTimeFormatter = DateTimeFormatter.ofPattern("M/dd/yyyy h:mm a", Locale.US)

/** The vehicle fields the app knows; the data file's "dealernumber" and "deviceId" stay private. */
private val VEHICLE_KEYS = listOf("serialnumber", "make", "model", "year", "stocknum", "vin", "color", "unit")

/** How long a device takes to report after a locate command, and how far the vehicle "moved". */
private const val REPORT_DELAY_MS = 1500L
private const val LOCATE_DLAT = 0.0003
private const val LOCATE_DLON = 0.0002

private typealias Form = Map<String, String>

/** A GPS device; positions are kept in ascending nID order and guarded by synchronized(positions). */
private class Device(val id: String, val cnum: String, val carrier: String, val positions: MutableList<JsonObject>)

class DealerServer(port: Int = 8089, dataFile: File = File("stubs/dealer-data.json")) {
    private val json = Json(JsonConfiguration.Stable)
    private val data: JsonObject = json.parseJson(dataFile.readText(Charsets.UTF_8)).jsonObject
    private val users = data.list("users")
    private val vehicles = data.list("vehicles")
    private val devices: Map<String, Device> = data.list("devices").associate { d ->
        val positions = d.list("positions").map(::withDisplayDate).sortedBy { it.nID() }
        d.str("deviceId") to Device(d.str("deviceId"), d.str("cnum"), d.str("carrier"), positions.toMutableList())
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val workers = Executors.newFixedThreadPool(4, daemon("dealer-http"))
    private val deviceTimer = Executors.newSingleThreadScheduledExecutor(daemon("dealer-device"))

    /** The actual bound port (a constructor port of 0 picks a free one). */
    val port: Int get() = server.address.port

    fun start(): DealerServer {
        server.createContext("/") { handle(it) }
        server.executor = workers
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        workers.shutdownNow()
        deviceTimer.shutdownNow()
    }

    // ---- HTTP ----

    private fun handle(exchange: HttpExchange) {
        val (status, answer) = try {
            val endpoint = exchange.requestURI.path.substringAfterLast('/')
            if (exchange.requestMethod != "POST") 405 to result("Use POST")
            else answer(endpoint, parseForm(exchange.requestBody.readBytes().toString(Charsets.UTF_8)))
                ?.let { 200 to it } ?: 404 to result("Unknown endpoint $endpoint")
        } catch (e: Exception) {
            500 to result("Server error: $e")
        }
        val bytes = json.stringify(JsonElement.serializer(), answer).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** The answer for an endpoint, or null when the endpoint is unknown. */
    private fun answer(endpoint: String, f: Form): JsonArray? = when (endpoint) {
        "CheckLogin" -> checkLogin(f)
        "GetMakes" -> array(distinctSorted(vehicles, "make").map { obj("make" to it) })
        "GetModels" -> array(distinctSorted(vehicles.filter { same(it, "make", f.v("make")) }, "model").map { obj("model" to it) })
        "SearchMake" -> vehicleList { v -> listOf("make", "model", "year", "dealernumber").all { same(v, it, f.v(it)) } }
        "SearchN" -> searchN(f)
        "GetDevice" -> array(listOfNotNull(deviceOf(f.v("serialnumber"))).map {
            obj("deviceId" to it.id, "cnum" to it.cnum, "carrier" to it.carrier)
        })
        // tz and dls are accepted but not used: positions are in Mountain time.
        "GetDeviceGPSPosition" -> array(newestFirst(f.v("imsi")))
        // The history is the past positions: all but the newest.
        "GetDeviceGPSHistory" -> array(newestFirst(f.v("imsi")).drop(1))
        "SendSMS" -> sendSms(f)
        else -> null
    }

    // ---- endpoints ----

    private fun checkLogin(f: Form): JsonArray {
        val user = users.find { it.str("username").equals(f.v("username"), ignoreCase = true) }
            ?.takeIf { it.str("dealernumber").equals(f.v("dealernumber"), ignoreCase = true) }
            ?: return array(obj("Loginresponse" to 2))
        if (user.str("password") != f["password"].orEmpty()) return array(obj("Loginresponse" to 4))
        return array(obj(
            "Loginresponse" to 0, "UserID" to user.str("UserID"), "ITZOffset" to 0, "IsDayLightSavings" to false,
            "API" to user.str("API"), "MobileFName" to user.str("MobileFName"), "MobileLName" to user.str("MobileLName"),
            "CountryCode" to 1, "UseGPS" to true, "canDoLocates" to true, "LotMngmt" to true
        ))
    }

    private fun searchN(f: Form): JsonArray {
        val s = f.v("searchstr")
        val test: (JsonObject) -> Boolean = when (f.v("searchtype").toUpperCase(Locale.ROOT)) {
            "VIN" -> { v -> v.str("vin").endsWith(s, ignoreCase = true) }
            "ISN" -> { v -> v.str("stocknum").equals(s, ignoreCase = true) }
            "SN" -> { v -> v.str("serialnumber") == s }
            else -> return array()
        }
        if (s.isBlank()) return array()
        return vehicleList { same(it, "dealernumber", f.v("dealernumber")) && test(it) }
    }

    private fun sendSms(f: Form): JsonArray {
        val device = devices.values.find { it.cnum == f.v("cnum") && it.carrier.equals(f.v("carrier"), ignoreCase = true) }
            ?: return result("Unknown device")
        if (!f.v("cmd").equals("locate", ignoreCase = true)) return result("Unknown command")
        // Like a real GPS device, the position report arrives a moment after the command.
        deviceTimer.schedule(Runnable { report(device) }, REPORT_DELAY_MS, TimeUnit.MILLISECONDS)
        return array(obj("Result" to "Sent", "cnum" to device.cnum, "carrier" to device.carrier, "cmd" to "locate"))
    }

    /**
     * The device reports a new position: moved a little from its newest one, time now, speed 0,
     * everything else as before. A device that never reported (no GPS fix) stays silent.
     */
    private fun report(device: Device) = synchronized(device.positions) {
        val last = device.positions.lastOrNull() ?: return@synchronized
        val now = LocalDateTime.now(MOUNTAIN)
        device.positions += JsonObject(last + mapOf(
            "Latitude" to JsonPrimitive(round6(last.num("Latitude") + LOCATE_DLAT)),
            "Longitude" to JsonPrimitive(round6(last.num("Longitude") + LOCATE_DLON)),
            "Created" to JsonPrimitive(now.format(CREATED)),
            "Createddate" to JsonPrimitive(now.format(DISPLAY)),
            "nID" to JsonPrimitive(last.nID() + 1),
            "Speed" to JsonPrimitive(0),
            "Locatetype" to JsonPrimitive("Locate")
        ))
    }

    // ---- data helpers ----

    private fun newestFirst(deviceId: String): List<JsonObject> =
        devices[deviceId]?.let { d -> synchronized(d.positions) { d.positions.sortedByDescending { it.nID() } } }.orEmpty()

    private fun deviceOf(serial: String): Device? =
        vehicles.find { it.str("serialnumber") == serial }?.let { devices[it.str("deviceId")] }

    private fun vehicleList(test: (JsonObject) -> Boolean) =
        array(vehicles.filter(test).map { v -> JsonObject(VEHICLE_KEYS.associateWith { JsonPrimitive(v.str(it)) }) })

    private fun distinctSorted(list: List<JsonObject>, key: String) =
        list.map { it.str(key) }.filter { it.isNotEmpty() }.distinct().sortedBy { it.toLowerCase(Locale.ROOT) }
}

/** Starts the server and keeps running. Arguments: [port] [dataFile]. */
fun main(args: Array<String>) {
    val server = DealerServer(
        args.getOrNull(0)?.toInt() ?: 8089,
        File(args.getOrNull(1) ?: "stubs/dealer-data.json")
    ).start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("Dealer server stand-in listening on http://${InetAddress.getLoopbackAddress().hostAddress}:${server.port}/")
    Thread.currentThread().join()
}

// ---- small helpers ----

private fun daemon(name: String) = ThreadFactory { r -> Thread(r, name).apply { isDaemon = true } }

private fun parseForm(body: String): Form = body.split('&').filter { it.isNotEmpty() }.associate {
    URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
}

/** A form field, trimmed; missing fields are blank. */
private fun Form.v(key: String) = this[key].orEmpty().trim()

/** A blank wanted value matches everything; otherwise the values must be equal ignoring case. */
private fun same(obj: JsonObject, key: String, wanted: String) = wanted.isBlank() || obj.str(key).equals(wanted, ignoreCase = true)

private fun JsonObject.str(key: String) = getPrimitiveOrNull(key)?.contentOrNull.orEmpty()
private fun JsonObject.num(key: String) = getPrimitive(key).double
private fun JsonObject.nID() = getPrimitive("nID").long
private fun JsonObject.list(key: String) = getArrayOrNull(key).orEmpty().map { it.jsonObject }

/** "Createddate" is the display form of "Created", so the data file only holds the latter. */
private fun withDisplayDate(p: JsonObject) =
    JsonObject(p + ("Createddate" to JsonPrimitive(LocalDateTime.parse(p.str("Created")).format(DISPLAY))))

private fun round6(x: Double) = Math.round(x * 1e6) / 1e6

private fun array(vararg items: JsonElement) = JsonArray(items.toList())
private fun array(items: List<JsonElement>) = JsonArray(items)
private fun result(message: String) = array(obj("Result" to message))

private fun obj(vararg fields: Pair<String, Any>) = JsonObject(fields.associate { (key, value) ->
    key to when (value) {
        is JsonElement -> value
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        else -> JsonPrimitive(value.toString())
    }
})
