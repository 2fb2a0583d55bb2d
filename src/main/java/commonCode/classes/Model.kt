/*
 * Serializable holder for one model name, empty by default.
 */
package commonCode.classes

import kotlinx.serialization.Serializable

@Serializable
data class Model(
        var model               :String = ""
)
