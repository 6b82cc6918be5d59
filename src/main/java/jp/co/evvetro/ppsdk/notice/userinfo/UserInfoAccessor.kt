/*
 * Checks a user-info answer by parsing it before it saves the raw string, and parses the stored
 * string again on each read, so a value that fails to parse reads as null. Each missing array
 * becomes a null list in the entity rather than an empty one.
 */
package jp.co.evvetro.ppsdk.notice.userinfo

import android.content.Context
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeUserInfoAccessorIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeUserInfoEntity
import jp.co.evvetro.ppsdk.notice.util.JsonParser
import org.json.JSONException
import org.json.JSONObject

/**
 * The user information for notice conditions, as the user-info API answers it
 * ({"home":[tag ids],"work":[..],"other":[..],"member_group_id":[..]}), kept in the preferences
 * jp.evvetro.ppsdk3.pp3n_user_info.
 */
class UserInfoAccessor(context: Context) : PP3NNoticeUserInfoAccessorIF {

    private val pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    override fun setUserInfo(userInfo: String): Boolean {
        try {
            // The parsed entity is thrown away; this call only proves the string is a JSON object
            // before anything is stored.
            parse(userInfo)
        } catch (e: JSONException) {
            return false
        }
        // commit() writes at once and returns whether the write succeeded, so a failed write also
        // makes setUserInfo return false.
        return pref.edit().putString(KEY_USER_INFO, userInfo).commit()
    }

    override fun getUserInfo(): PP3NNoticeUserInfoEntity? {
        // When nothing has been stored yet, this returns null without parsing.
        val json = pref.getString(KEY_USER_INFO, null) ?: return null
        return try {
            parse(json)
        } catch (e: JSONException) {
            null
        }
    }

    @Throws(JSONException::class)
    private fun parse(json: String): PP3NNoticeUserInfoEntity {
        val obj = JSONObject(json)
        // optJSONArray gives null for a key that is absent or not an array; the elements pass
        // through JsonParser, so a numeric id such as 12 becomes "12".
        fun list(key: String) = obj.optJSONArray(key)?.let { JsonParser.toStringArray(it) }
        return PP3NNoticeUserInfoEntity(list("home"), list("work"), list("other"), list("member_group_id"))
    }

    private companion object {
        const val PREF_NAME = "jp.evvetro.ppsdk3.pp3n_user_info"
        const val KEY_USER_INFO = "user_info"
    }
}
