/*
 * Keeps a remote-config JSON document in its own SharedPreferences file and answers typed lookups
 * by dotted path. On construction it loads the saved s3key, update time and config string. If the
 * stored string fails to parse, the config stays null and every lookup returns its default.
 * updateRemoteConfig parses the new JSON first, and only when parsing succeeds does it replace the
 * in-memory copy and persist all three values. getValue walks the path through nested objects with
 * parseJsonValue, which reports whether the key exists, whether it is null, and the value when its
 * JSON type matches the requested class.
 */
package jp.co.evvetro.ppsdk.core.access

import android.content.Context

import jp.co.evvetro.ppsdk.core.interfaces.PP3CJsonValue
import jp.co.evvetro.ppsdk.core.interfaces.PP3CRemoteConfigAccessorIF

import org.json.JSONException
import org.json.JSONObject

/** リモートコンフィグアクセスクラス  */
internal class RemoteConfigAccessor(
        context: Context
)
    : PP3CRemoteConfigAccessorIF {

    /**
     * コンパニオンオブジェクト
     */
    internal companion object {
        /**
         * JSONから値取得
         * @param clazz パースクラス
         * @param json ルートjson
         * @param key パースするキー（ドット記法の場合は最後の値）
         */
        private fun <T> parseJsonValue(
                json: JSONObject,
                key: String,
                clazz: Class<T>
        ): PP3CJsonValue<T?> {
            // A missing key gives (false, false, null), and a JSON null gives (true, true, null).
            if (!json.has(key)) {
                // キーが存在しない場合
                return PP3CJsonValue(false, false, null)
            }

            // キーが存在する
            if (json.isNull(key)) {
                // 値がnull
                return PP3CJsonValue(true, true, null)
            }

            // A JSONException from get is reported the same way as a missing key.
            try {
                val jobject = json.get(key)
                // 値が取得できた
                when {
                    // Class checks use identity against kotlin.Boolean::class.java and similar,
                    // which are the primitive classes.
                    clazz === kotlin.Boolean::class.java && jobject is Boolean -> {
                        // boolean要求されたparseに成功
                        return PP3CJsonValue(true, false, jobject as? T)
                    }
                    // Int matches only an Integer value, so 5.0 or a Long-sized number falls
                    // through to the failure result.
                    clazz === kotlin.Int::class.java && jobject is Int -> {
                        // Int要求されたのでparse
                        return PP3CJsonValue(true, false, jobject as? T)
                    }
                    // Double accepts any Number and converts it, so 3 becomes 3.0.
                    clazz === kotlin.Double::class.java && jobject is Number -> {
                        // double要求されたのでparse
                        return PP3CJsonValue(true, false, jobject.toDouble() as T)
                    }
                    clazz === kotlin.String::class.java && jobject is String -> {
                        // String要求されたのでparse
                        return PP3CJsonValue(true, false, jobject as T)
                    }
                    clazz === JSONObject::class.java && jobject is JSONObject -> {
                        // JSONObject要求
                        return PP3CJsonValue(true, false, jobject as T)
                    }
                }
            } catch (e: JSONException) {
                // get失敗 / parse失敗
                return PP3CJsonValue(false, false, null)
            }

            // parse失敗
            return PP3CJsonValue(false, false, null)
        }
    }

    /** プリファレンスアクセサ */
    private val preferenceAccessor = SharedPreferenceAccessor(context, "jp.evvetro.ppsdk3.pp3c_remote_config")

    /** 最後に取得したS3キー */
    override var s3key: String? = preferenceAccessor.getString("s3key", null)

    /** 最後に取得したダウンロード時間 */
    override var updateTime: Long = preferenceAccessor.getLong("update_time", 0)

    /** プロファイルパスポートSDKの実行を制御するための情報ＪＳＯＮ */
    private var remoteConfigJson: JSONObject? = null

    /**
     * 初期化
     */
    init {
        // The stored string is read only here and in updateRemoteConfig.
        var configString: String? = preferenceAccessor.getString("remote_config", null)
        if (configString != null) {
            try {
                remoteConfigJson = JSONObject(configString)
            } catch (e: JSONException) {
                // エラー
                // 例外は上からは来ないようにする
            }
        }
    }

    /**
     * 指定されたJSONPathの要素の値を取得する
     * @param jsonpath JSONPaths
     * @param kclass 取得する型
     * @param defValue デフォルト値
     * @return 取得値
     */
    override fun <T> getValue(jsonpath: String, kclass: Class<T>, defValue: T?): T? {
        // With no parsed config, the method goes straight to defValue.
        remoteConfigJson?.let { remoteConfigJson ->
            // RemoteConfigがjsonとして存在する

            // pathの分解
            val paths = jsonpath.splitToSequence(".").toList()

            // The value starts as not-found, so breaking out at an intermediate step still ends in
            // defValue.
            var value = PP3CJsonValue<T?>(false, false, null)
            var jResultObject: Any = remoteConfigJson
            // For "a.b.c", "a" and "b" must each resolve to a JSONObject, and "c" is parsed as
            // kclass.
            for ((index, path) in paths.withIndex()) {
                val jObject = jResultObject as JSONObject
                // 値の取得と確認
                when {
                    index < (paths.size - 1) -> {
                        // 最下層以外JSONObjectとして取得
                        val result = parseJsonValue(jObject, path, JSONObject::class.java)
                        // A missing, null or non-object intermediate value ends the walk.
                        if (!result.isKeyExist || result.isNull || result.value == null) {
                            break
                        }
                        jResultObject = result.value
                    }
                    else -> {
                        // 最下層
                        value = parseJsonValue(jObject, path, kclass)
                        break
                    }
                }
            }

            // A JSON null or a type mismatch at the leaf also yields defValue.
            if (value.isKeyExist && !value.isNull && value.value != null) {
                return value.value
            }
        }

        return defValue
    }

    /**
     * リモートコンフィグアップデート
     *
     * @param s3key   S3キー
     * @param updateTime ダウンロード日時
     * @param appconfig   リモートコンフィグデータ
     */
    override fun updateRemoteConfig(
            s3key: String,
            updateTime: Long,
            appconfig: String
    ) {
        try {
            // Parsing comes first, so invalid input leaves the previous config, s3key and
            // updateTime unchanged.
            remoteConfigJson = JSONObject(appconfig)
        } catch (e: JSONException) {
            e.printStackTrace()
            return
        }

        // インスタンスへセット
        this.s3key = s3key
        this.updateTime = updateTime

        // 保存
        preferenceAccessor.putString("s3key", s3key)
        // The stored text is the re-serialized JSON, saved with apply under the same keys the
        // constructor reads.
        preferenceAccessor.putString("remote_config", this.remoteConfigJson.toString())
        preferenceAccessor.putLong("update_time", updateTime)
    }
}
