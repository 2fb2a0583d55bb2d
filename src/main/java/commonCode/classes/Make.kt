/*
 * Serializable holder for one make name, empty by default.
 */
package commonCode.classes

import kotlinx.serialization.Serializable

@Serializable
data class Make(
        var make        :String = "",
)
