/*
 * Loads disclosure content for display. The constructor builds a per-platform URL, and loadInfo
 * fetches gzipped JSON on the IO dispatcher, parses it on the Default dispatcher and hands a
 * DisclosureInfo to the callback on the main dispatcher. Fetching is delegated to a UrlFetcher,
 * DefaultUrlFetcher by default. A null fetch result, an empty or malformed body, a status other
 * than 2000 or a missing content all produce the same fixed error content instead.
 */
package jp.co.evvetro.ppsdk.core.user_information_disclosure.model

import android.content.Context
import android.text.TextUtils
import jp.co.evvetro.ppsdk.core.util.ConnectionHelper
import jp.co.evvetro.ppsdk.core.util.HashUtil
import jp.co.evvetro.ppsdk.core.util.JsonUtil
import jp.co.evvetro.ppsdk.core.util.PlatformInfo
import jp.co.evvetro.ppsdk.core.consts.PP3CConst
import jp.co.evvetro.ppsdk.core.consts.PP3CUserInformationDisclosureType
import jp.co.evvetro.ppsdk.core.net.DefaultUrlFetcher
import jp.co.evvetro.ppsdk.core.net.UrlFetcher
import jp.co.evvetro.ppsdk.core.user_information_disclosure.entity.DisclosureInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The fetcher is taken only here, and `by request` makes its fetch() the one loadInfo calls.
 */
class DisclosureModel private constructor(
    private var context: Context,
    private var type: PP3CUserInformationDisclosureType,
    request: UrlFetcher
) : UrlFetcher by request {

    /** サーバ側とデータの受け渡しに使用するキー */
    private val path: String

    /** 情報をロードするために必要なURL */
    lateinit var urlPath: String

    /**
     * コンストラクタ
     *
     * @param context  実施中の画面(アクティビティ)
     * @param type    画面種別
     */
    constructor(context: Context, type: PP3CUserInformationDisclosureType) : this(context, type, DefaultUrlFetcher())

    /**
     * The path is a SHA-256 hash of "android/" plus the platform name, so every instance on the
     * same platform gets the same URL.
     */
    init {
        // サーバ側とデータを送受する場合に使用するキー情報を生成する
        path = HashUtil.hashSha256("android/${PlatformInfo.getPlatformName(context)}")
        // 情報をロードするために必要なURLを生成する。
        urlPath = ConnectionHelper.serverUrl("https://${PP3CConst.getUserInformationDisclosureDomain()}/ppsdk3/${path}")
    }

    fun loadInfo(callback: (DisclosureInfo) -> Unit) {
        when (type) {
            // For the WebView type the callback is never invoked, so callers get no result at all.
            PP3CUserInformationDisclosureType.WebView -> return
            else -> { }
        }

        // A new scope is made on each call and not tied to any lifecycle, so the coroutine runs to
        // its end even if the screen is gone.
        CoroutineScope(Dispatchers.Main).launch {
            // データをFetch
            var json: String? = null
            withContext(Dispatchers.IO) {
                val url = "${urlPath}/data.json.gz"
                // A null result skips parsing below and leads to the error content.
                json = fetch(url)
            }

            // パース
            var info: DisclosureInfo? = null
            withContext(Dispatchers.Default) {
                json?.let { json ->
                    info = parseJsonData(json)
                }
            }

            // 取得失敗時はエラー文言を表示
            callback(info ?: getErrorInfo())
        }
    }

    companion object {
        /**
         * 取得失敗時に表示する内容
         */
        @JvmStatic
        fun getErrorInfo(): DisclosureInfo {
            return createErrorInfo()
        }

        /**
         * データ(JSON)のパーズ処理.
         *
         * @param jsonStr 解析対象の文字列
         * @return 解析結果
         */
        @JvmStatic
        fun parseJsonData(jsonStr: String): DisclosureInfo {
            // An empty body is treated as a failed load.
            if (TextUtils.isEmpty(jsonStr)) {
                return createErrorInfo()
            }

            val info = DisclosureInfo()
            try {
                // JSON解析処理
                JSONObject(jsonStr).apply {
                    // ステータスコード
                    info.statusCode = JsonUtil.getJsonInt(this, "status_code")
                    // Only status_code 2000 continues. For example, 4000 returns the error
                    // content.
                    when (info.statusCode) {
                        2000 -> { }
                        else -> {
                            // This return leaves parseJsonData itself, not only the apply block.
                            return createErrorInfo()
                        }
                    }

                    // 利用者に表示する情報
                    this.getJSONObject("data").apply {
                        // タイトル
                        info.title = JsonUtil.getJsonString(this, "title")
                        // 本文
                        info.content = JsonUtil.getJsonString(this, "content").apply {
                            // Content is the only required field; a null title, image URL,
                            // supplement or link is kept as is.
                            if (this == null) {
                                return createErrorInfo()
                            }
                        }
                        // イメージURL
                        info.imageUrl = JsonUtil.getJsonString(this, "image_url")
                        // 補足
                        info.supplement = JsonUtil.getJsonString(this, "supplement")
                        // リンク
                        info.link = JsonUtil.getJsonString(this, "link")
                        // リンクテキスト
                        info.linkText = JsonUtil.getJsonString(this, "link_text")
                    }
                }
            } catch (e: Exception) {
                // Malformed JSON or a missing "data" object throws here and becomes the error
                // content.
                return createErrorInfo()
            }
            // On this path, statusCode is 2000 and content is non-null.
            return info
        }

        private fun createErrorInfo(): DisclosureInfo {
            val errorInfo = DisclosureInfo()
            // The error content sets only title and content; statusCode and the other fields stay
            // null.
            errorInfo.title = "エラー"
            errorInfo.content = "現在のネットワークは接続できません。\nしばらく経ってから、もう一度接続を試してください。"
            return errorInfo
        }
    }
}
