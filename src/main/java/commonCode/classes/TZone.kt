/*
 * Describes a time zone by display text, identifiers and integer offset.
 */
package commonCode.classes

data class TZone (
    var text: String = "",
    var shortIdentifier: String = "",
    var longIdentifier: String = "",
    var tzId: String = "",
    var tzOffset: Int = 0
)
