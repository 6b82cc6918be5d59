/*
 * Keeps temporary S3 credentials (secret key, access key id, session token and expiration) in the
 * preference accessor and loads each from it at construction. Every read of the three credentials
 * first checks the stored expiration. Once it falls inside the margin, that credential is cleared
 * both in memory and in preferences, and null is returned. updateS3Token writes new values to both
 * places. The expiration itself is never cleared here, so after expiry the credentials stay null
 * until the next update.
 */
package jp.co.evvetro.ppsdk.core.aws.s3

import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3TokenAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF
import jp.co.evvetro.ppsdk.core.util.DateUtil
import org.json.JSONException
import org.json.JSONObject

class S3TokenManager(sharePreferenceAccessor: PP3CSharePreferenceAccessorIF) :
    PP3CS3TokenAccessorIF {

    private val preferences: PP3CSharePreferenceAccessorIF = sharePreferenceAccessor

    /**
     * The initial value comes from preferences, but every read goes through the expiry check
     * below.
     */
    override var accessKeyId: String? = preferences.getString(KEY_ACCESS_KEY_ID, null)
        get() {
        if (isExpired(expiration)) {
            field = null
            preferences.putString(KEY_ACCESS_KEY_ID, null)
        }
        return field
    }
    override var sessionToken: String? = preferences.getString(KEY_SESSION_TOKEN, null)
        get() {
        if (isExpired(expiration)) {
            field = null
            preferences.putString(KEY_SESSION_TOKEN, null)
        }
        return field
    }
    override var secretAccessKey: String? = preferences.getString(KEY_SECRET_ACCESS_KEY, null)
        get() {
        if (isExpired(expiration)) {
            field = null
            preferences.putString(KEY_SECRET_ACCESS_KEY, null)
        }
        return field
    }

    override var expiration: String? = preferences.getString(KEY_EXPIRATION, null)


    // A token counts as expired MARGIN_MILLI_SEC before its expiration; without an expiration it is kept.
    private fun isExpired(expiration: String?): Boolean {
        return if (expiration == null) {
            false
        } else {
            // For example, if the difference is 300000 (below 600000), the token is treated as
            // expired; a difference of 900000 keeps it.
            DateUtil.getUTCEpochTimeWithString(expiration, false) - DateUtil.getUtcEpochNow() < MARGIN_MILLI_SEC
        }

    }

    /**
     * Reads the keys in a fixed order, and an empty value leaves that credential unchanged. A
     * missing key makes getString throw JSONException, so the fields before it stay updated and
     * the later ones are skipped: without "session", only the secret and access keys change.
     */
    override fun updateS3Token(s3Token: JSONObject) {
        try {
            var value = s3Token.getString("secret_key")
            if (value.isNotEmpty()) {
                preferences.putString(KEY_SECRET_ACCESS_KEY, value)
                secretAccessKey = value
            }

            value = s3Token.getString("access_key")
            if (value.isNotEmpty()) {
                preferences.putString(KEY_ACCESS_KEY_ID, value)
                accessKeyId = value
            }

            value = s3Token.getString("session")
            if (value.isNotEmpty()) {
                preferences.putString(KEY_SESSION_TOKEN, value)
                sessionToken = value
            }
            value = s3Token.getString("expiration")
            if (value.isNotEmpty()) {
                preferences.putString(KEY_EXPIRATION, value)
                expiration = value
            }

        } catch (e: JSONException) {
            // Malformed token data is ignored.
        }
    }

    companion object {

        /**
         * 600000 ms, which is ten minutes.
         */
        private const val MARGIN_MILLI_SEC = 600000L
        private const val KEY_SECRET_ACCESS_KEY = "secret_access_key"
        private const val KEY_ACCESS_KEY_ID = "access_key_id"
        private const val KEY_SESSION_TOKEN = "session_token"
        private const val KEY_EXPIRATION = "expiration"
    }
}
