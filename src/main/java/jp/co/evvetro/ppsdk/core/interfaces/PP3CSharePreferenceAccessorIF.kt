/*
 * Typed key-value store contract with one getter and one setter each for String, Int, Boolean and
 * Long. The companion adds keys for the last geo and notice update times, which are different
 * strings from the update-time keys in PP3CAppSettingAccessorIF.
 */
package jp.co.evvetro.ppsdk.core.interfaces

interface PP3CSharePreferenceAccessorIF {
    /**
     * Every getter takes a default value; only getString may take and return null.
     */
    fun getString(key: String, defaultVal: String?): String?

    fun getInt(key: String, defaultVal: Int): Int

    fun getBoolean(key: String, defaultVal: Boolean): Boolean

    fun getLong(key: String, defaultVal: Long): Long

    fun putString(key: String, value: String?)

    fun putInt(key: String, value: Int)

    fun putBoolean(key: String, value: Boolean)

    fun putLong(key: String, value: Long)

    companion object {
        const val GEO_UPDATE_LAST_TIME_KEY = "geo_update_last_time"

        const val NOTICE_UPDATE_LAST_TIME_KEY = "notice_update_last_time"
    }
}
