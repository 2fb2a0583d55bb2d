/*
 * Holds one vehicle record whose defaults let decoding fill empty strings, false or zero for keys
 * missing from the input.
 */
package commonCode.classes

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized keys match property names except serialnumber and stocknum; only favoritePosition
 * rejects null.
 */
@Serializable
data class Vehicle(
    @SerialName("serialnumber")
    var serialNumber: String? = "",

    var make: String? = "",

    var model: String? = "",

    var year: String? = "",

    @SerialName("stocknum")
    var stockNum: String? = "",

    var vin: String? = "",

    var color: String? = "",

    var unit: String? = "",

    var isFavorite: Boolean? = false,

    var favoritePosition: Int = 0
)
