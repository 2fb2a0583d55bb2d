/*
 * Holds one user's login response as a flat kotlinx.serialization data class, mapping each JSON
 * key to a mutable, nullable property. Decoding fills the object in one step, with no shared state
 * or required call order, and callers then read or change the properties directly.
 */
package classes

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReturnPassTimeUser(
    @SerialName("Loginresponse") var loginResponse: Long? = 0,
    @SerialName("UserID") var userId: String? = "",
    var ITZOffset: Int? = 0,
    @SerialName("IsDayLightSavings") var isDayLightSavings: Boolean? = false,
    @SerialName("UseSI") var useSI: Boolean? = false,
    @SerialName("DelayedDisable") var delayedDisable: Boolean? = false,
    var CAOn: Boolean? = false,
    @SerialName("WarnND") var warnND: Boolean? = false,
    @SerialName("CountryCode") var countryCode: Long? = 1,
    var API: String? = "API_KEY_PLACEHOLDER",
    @SerialName("Locatecount") var locateCount: Long? = 1000,
    @SerialName("LocateEndcount") var locateEndCount: Long? = 75,
    @SerialName("DivisionID") var divisionId: String? = "",
    @SerialName("Franchise") var franchise: Boolean? = false,
    @SerialName("GoogleiOSKey") var googleiOSKey: String? = "",
    @SerialName("GoogleAndroidKey") var googleAndroidKey: String? = "",
    @SerialName("BingAPIKey") var bingAPIKey: String? = "",
    @SerialName("LotMngmt") var lotMngmt: Boolean? = false,
    @SerialName("MobileFName") var mobileFName: String? = "",
    @SerialName("MobileLName") var mobileLName: String? = "",
    @SerialName("MobileAcct") var mobileAcct: Long? = 0,
    @SerialName("DeepSleep") var deepSleep: Long? = 0,
    @SerialName("Statecode") var stateCode: String? = "",
    @SerialName("canDoFinalCode") var canDoFinal: Boolean? = false,
    var canDoDisableCommands: Boolean? = false,
    var canOnlySendWarnND: Boolean? = false,
    @SerialName("MobileInstallerCannotRemove") var mobileInstallerCannotRemove: Boolean? = false,
    @SerialName("UseElite") var useElite: Boolean? = false,
    @SerialName("UseGPS") var useGPS: Boolean? = false,
    @SerialName("MobileInstallerFinco") var mobileInstallerFinco: Boolean? = false,
    @SerialName("AnnouncementCount") var announcementCount: Long? = 0,
    @SerialName("AnnouncementOn") var announcementOn: Boolean? = false,
    @SerialName("Announcment") var announcment: String? = "",
    @SerialName("UseSummitLogin") var useSummitLogin: Long? = 0,
    var canDoLocates: Boolean? = false,
    var GPSViewOnly: Boolean? = false,
    @SerialName("InTouchHybrid") var inTouchHybrid: Boolean? = false,
    @SerialName("EngineHours") var engineHours: Boolean? = false
)
