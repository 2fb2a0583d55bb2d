package commonCode.api

/**
 * The dealer server's address comes from the "dealerServer" system property, read on every request;
 * without it the server is looked for on this machine.
 */
val POST_BASE_URL: String
    get() = System.getProperty("dealerServer", "http://localhost:8089/")

/**
 * Operation names; tests match logged requests such as "[POST] -> SearchMake" against them.
 */
const val CHECK_LOGIN = "CheckLogin"
const val SEND_SMS = "SendSMS"
const val GET_MAKES = "GetMakes"
const val GET_MODELS = "GetModels"
const val GET_DEVICE = "GetDevice"
const val GET_DEVICE_GPS_POSITION = "GetDeviceGPSPosition"
const val GET_DEVICE_GPS_HISTORY = "GetDeviceGPSHistory"
const val SEARCH_MAKE = "SearchMake"
const val SEARCH_N = "SearchN"
