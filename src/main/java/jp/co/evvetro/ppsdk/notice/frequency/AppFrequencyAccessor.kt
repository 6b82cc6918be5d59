/*
 * Reads and writes one JSON string and an optional time in private SharedPreferences;
 * setAppFrequency writes both through a single editor.
 */
package jp.co.evvetro.ppsdk.notice.frequency

import android.content.Context
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NAppFrequencyAccessorIF
import org.json.JSONException
import org.json.JSONObject

/**
 * The app-wide notice limits (S3 notice/appfrequency.json.gz) and the LastModified of that file,
 * kept in the preferences jp.evvetro.ppsdk3.pp3n_app_frequency.
 */
class AppFrequencyAccessor(context: Context) : PP3NAppFrequencyAccessorIF {

    private val pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    override fun getAppFrequency(): JSONObject? {
        val json = pref.getString(KEY_APP_FREQUENCY, null) ?: return null
        return try {
            // Stored text that is not a JSON object gives null, just as an absent key does.
            JSONObject(json)
        } catch (e: JSONException) {
            null
        }
    }

    override fun getAppFrequencyTime(): Long? {
        // contains separates an absent time, which gives null, from a stored 0.
        return if (pref.contains(KEY_APP_FREQUENCY_TIME)) pref.getLong(KEY_APP_FREQUENCY_TIME, 0) else null
    }

    override fun setAppFrequency(json: String, time: Long?) {
        val editor = pref.edit().putString(KEY_APP_FREQUENCY, json)
        if (time != null) {
            editor.putLong(KEY_APP_FREQUENCY_TIME, time)
        } else {
            // A null time removes the old one, so it never pairs with the new JSON.
            editor.remove(KEY_APP_FREQUENCY_TIME)
        }
        // apply writes to disk asynchronously; later reads in this process already see the new
        // values.
        editor.apply()
    }

    private companion object {
        const val PREF_NAME = "jp.evvetro.ppsdk3.pp3n_app_frequency"
        const val KEY_APP_FREQUENCY = "app_frequency"
        const val KEY_APP_FREQUENCY_TIME = "app_frequency_time"
    }
}
