/*
 * Holds one position report with device-specific extras; kotlinx.serialization reads and writes it
 * under capitalized keys, and it also implements java.io.Serializable.
 */
package commonCode.classes

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys come from SerialName, except deviceMessage and timeSince, which use their property names;
 * any key absent from the input takes its default, so an empty object yields latitude and
 * longitude 1.0 rather than null, while an explicit null is kept.
 */
@Serializable
data class Location(
    @SerialName("Address") var address: String? = "\n\n",
    @SerialName("Latitude") var latitude: Double? = 1.0,
    @SerialName("Longitude") var longitude: Double? = 1.0,
    @SerialName("Created") var created: String? = "",
    @SerialName("Createddate") var createdDate: String? = "",
    @SerialName("nID") var nID: Long? = 0,
    @SerialName("Heading") var heading: String? = "",
    @SerialName("Speed") var speed: Int? = 0,
    @SerialName("Volt") var volt: Float? = 0.0f,
    @SerialName("Locatetype") var locateType: String? = "",
    @SerialName("Status") var status: String? = "",

    // All extras specific to encore
    @SerialName("EncoreBattery") var encoreBattery: String? = "",
    @SerialName("EncoreMode") var encoreMode: String? = "",
    @SerialName("EncoreTrip") var encoreTrip: Boolean? = false,
    @SerialName("EncoreModePending") var encoreModePending: Boolean? = false,
    @SerialName("EncoreRecoveryTimeframe") var encoreRecoveryTimeframe: String? = "",
    var deviceMessage: String? = "",

    var timeSince: String? = "",
    @SerialName("GPSUncertainty") var GPSUncertainty: Double? = 1.0

) : java.io.Serializable
