/*
 * Holds a search split into identifier and vehicle fields, with its raw text.
 */
package commonCode.classes

data class ParsedSearch (
    var stockNumber: String = "",
    var serialNumber: String = "",
    var vin: String = "",
    var make: String = "",
    var model: String = "",
    var year: String = "",
    var raw: String = ""
)
