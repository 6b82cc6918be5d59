package jp.co.evvetro.ppsdk.core.util

import org.json.JSONObject

/**
 * JSON系ユーティリティクラス
 */
object JsonUtil {

    /**
     * JsonObjectから対象のキーのIntの値を取得する
     * @param jsonObject : Jsonから生成したJsonObject
     * @param key : Object内の検索対称のキー
     * @return 対象キーの整数値
     */
    fun getJsonInt(jsonObject : JSONObject, key : String) : Int {
        return if (!jsonObject.isNull(key) && jsonObject.has(key)){
            jsonObject.getInt(key)
        } else {
            -1
        }
    }

    /**
     * JsonObjectから対象のキーのStringの値を取得する
     * @param jsonObject : Jsonから生成したJsonObject
     * @param key : Object内の検索対称のキー
     * @return 対象キーに紐づいている文字列
     */
    fun getJsonString(jsonObject : JSONObject, key : String) : String? {
        return if(!jsonObject.isNull(key) && jsonObject.has(key)) {
            jsonObject.getString(key)
        } else {
            null
        }
    }
}
