package jp.co.evvetro.ppsdk.notice.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Times of the notice library: publish windows are wall-clock times of the device's time zone,
 * S3 LastModified values are UTC.
 */
object DateUtil {
    /** Format of S3's LastModified. */
    private const val S3_LAST_MODIFIED_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"

    fun currentUtcMillis(): Long = System.currentTimeMillis()

    /**
     * Milliseconds from now until the time dateString (in pattern, device time zone); negative
     * once it has passed.
     */
    @Throws(ParseException::class)
    fun getMillisUntil(dateString: String, pattern: String): Long {
        val date = SimpleDateFormat(pattern, Locale.US).parse(dateString)
            ?: throw ParseException(dateString, 0)
        return date.time - currentUtcMillis()
    }

    /** S3's LastModified as epoch milliseconds, or null when it is missing or malformed. */
    fun parseUtcEpochMillis(lastModified: String?): Long? {
        lastModified ?: return null
        return try {
            val format = SimpleDateFormat(S3_LAST_MODIFIED_FORMAT, Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            format.parse(lastModified)?.time
        } catch (e: ParseException) {
            null
        }
    }
}
