/*
 * Holds the SDK's fixed paths and database and table names, and picks server endpoints by the API
 * flag. PP3C_API_FLAG is a compile-time constant, so both getters always take the same branch, and
 * changing it to STG or DEV switches the log URL and the disclosure host together.
 */
package jp.co.evvetro.ppsdk.core.consts

import jp.co.evvetro.ppsdk.core.util.ConnectionHelper

object PP3CConst {
    const val OS_NAME = "android/"

    const val USER_INFORMATION_DISCLOSURE_COMMON_PATH = "/ppsdk3/"
    const val USER_INFORMATION_DISCLOSURE_LIGHT_MODE_HTML = "/lightmode.html"
    const val USER_INFORMATION_DISCLOSURE_DARK_MODE_HTML = "/darkmode.html"
    private const val USER_INFORMATION_DISCLOSURE_DOMAIN_PRO = "user-information-disclosure.vendor.example"
    private const val USER_INFORMATION_DISCLOSURE_DOMAIN_STG = "user-information-disclosure.stg.vendor.example"
    private const val USER_INFORMATION_DISCLOSURE_DOMAIN_DEV = "user-information-disclosure.dev.vendor.example"

    const val API_FLAG_PRO = "PRO"
    const val API_FLAG_STG = "STG"
    const val API_FLAG_DEV = "DEV"

    /**
     * Set to PRO here. Any value other than the three flags falls to the PRO branch in both
     * getters below.
     */
    const val PP3C_API_FLAG = API_FLAG_PRO

    const val USER_INFORMATION_DISCLOSURE_JSON = "/data.json.gz"

    private const val LOG_SEND_DOMAIN_PRO = "https://stream-log.vendor.example/1.0.0/log"
    private const val LOG_SEND_DOMAIN_STG = "https://stream-log.stg.vendor.example/1.0.0/log"
    private const val LOG_SEND_DOMAIN_DEV = "https://log.dev.vendor.example/1.0.0/log"

    // Location Database Version
    const val LOCATION_DATABASE_VERSION = 2

    // Database
    const val DATABASE_NAME_LOCATION = "/ppsdk3/db/location.ppdb"
    const val DATABASE_NAME_PP2_LOCATION = "/ppsdk2/db/location.ppdb"
    const val DATABASE_NAME_PP2_VL_AREA = "/db/vendorlogger/pplogger_location.ppdb"

    const val HTTPS = "https://"

    const val DATABASE_TABLE_NAME_LOCATION_DATA = "location_data"
    const val DATABASE_TABLE_NAME_VL_AREA_DATA = "tn_location"

    // Log Database Version
    const val LOG_DATABASE_VERSION = 1

    // Database
    const val DATABASE_NAME_LOG = "/ppsdk3/db/log.ppdb"

    const val DATABASE_TABLE_NAME_LOG_DATA = "log_data"


    /**
     * Passes the chosen log endpoint through ConnectionHelper.serverUrl. Unlike the disclosure
     * hosts, these constants already carry the https scheme and a path.
     */
    fun getLogSendURL() : String {
        val logSendDomain = when (PP3C_API_FLAG){
            API_FLAG_PRO -> LOG_SEND_DOMAIN_PRO
            API_FLAG_STG -> LOG_SEND_DOMAIN_STG
            API_FLAG_DEV -> LOG_SEND_DOMAIN_DEV
            else -> LOG_SEND_DOMAIN_PRO
        }
        return ConnectionHelper.serverUrl(logSendDomain)
    }

    /**
     * Returns a bare host name with no scheme or path, so HTTPS and the path constants above have
     * to be added around it to form a URL.
     */
    fun getUserInformationDisclosureDomain() : String {
        val userInformationDisclosureDomain = when (PP3C_API_FLAG){
            API_FLAG_PRO -> USER_INFORMATION_DISCLOSURE_DOMAIN_PRO
            API_FLAG_STG -> USER_INFORMATION_DISCLOSURE_DOMAIN_STG
            API_FLAG_DEV -> USER_INFORMATION_DISCLOSURE_DOMAIN_DEV
            else -> USER_INFORMATION_DISCLOSURE_DOMAIN_PRO
        }
        return userInformationDisclosureDomain
    }
}
