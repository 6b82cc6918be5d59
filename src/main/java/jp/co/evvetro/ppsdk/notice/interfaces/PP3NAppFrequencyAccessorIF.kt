package jp.co.evvetro.ppsdk.notice.interfaces

import org.json.JSONObject

interface PP3NAppFrequencyAccessorIF {
    /** The stored app frequency settings, or null when none were stored. */
    fun getAppFrequency(): JSONObject?

    /** The LastModified (ms) of the stored settings' S3 file. */
    fun getAppFrequencyTime(): Long?

    fun setAppFrequency(json: String, time: Long?)
}
