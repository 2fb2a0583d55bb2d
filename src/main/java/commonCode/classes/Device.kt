package commonCode.classes

import kotlinx.serialization.Serializable

/**
 * A vehicle's GPS device: deviceId is the imsi sent for its positions, cnum and carrier address
 * the locate command.
 */
@Serializable
data class Device(
    var deviceId: String? = "",

    var cnum: String? = "",

    var carrier: String? = ""
)
