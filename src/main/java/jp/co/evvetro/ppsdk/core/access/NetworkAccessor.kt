/*
 * Sends JSON POST requests to an app-auth endpoint and a user-info endpoint and returns the HTTP
 * status and body. Both request methods build the same headers (a JSON content type, plus the
 * interface's default user agent when one is set). They also build the same body: os, app, the
 * uuid from the user data accessor, a millisecond timestamp, and an app_auth token encrypted with
 * the caller's key. Both then pass everything to requestUrl, which returns (status string, body).
 * The body is null unless the status is 200, and both values are null when a timeout, I/O error or
 * interruption is caught.
 */
package jp.co.evvetro.ppsdk.core.access

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.util.Date
import java.util.HashMap

import jp.co.evvetro.ppsdk.core.util.DateUtil
import jp.co.evvetro.ppsdk.core.util.EncryptUtil
import jp.co.evvetro.ppsdk.core.interfaces.PP3CNetworkAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CUserDataAccessorIF

import kotlin.ExperimentalUnsignedTypes
import kotlin.io.forEachLine

import org.json.JSONObject

/** ネットアクセス処理  */
internal class NetworkAccessor(
        /** ユーザーデータアクセッサ */
        private val userDataAccessor: PP3CUserDataAccessorIF
)
    : PP3CNetworkAccessorIF {

    /**
     * コンパニオンオブジェクト
     */
    internal companion object {

    }

    /**
     * APPAUTH
     * @param appAuthUrl appAuthUrl
     * @param packageName packageName
     * @param appAuthKey appAuthKey
     * @return appAuthレスポンス(JSON) ( Result , レスポンス本文 )
     */
    @ExperimentalUnsignedTypes
    override fun requestAppAuth(appAuthUrl: String, packageName: String, appAuthKey: String): Pair<String?, String?> {
        "[PP3CNetworkAccessor][requestAppAuth] appAuthUrl:$appAuthUrl, packageName:$packageName, appAuthKey:$appAuthKey"

        // リクエストヘッダー
        val headers = HashMap<String, String>().also {
            // User-Agent is added only when PP3CNetworkAccessorIF.defaultUserAgent is non-null.
            it["Content-type"] = "application/json"
            PP3CNetworkAccessorIF.defaultUserAgent?.let { userAgent ->
                it["User-Agent"] = userAgent
            }
        }

        // リクエストクエリ
        val params = HashMap<String, String>()

        // リクエストボディ
        val time = Date().time.toString()
        // time is milliseconds since the epoch as a decimal string, taken once before the body is
        // built.
        val reqJson = JSONObject().also {
            it.put("os", "android")
            it.put("app", packageName)
            it.put("uuid", userDataAccessor.uuid)
            it.put("time", time)

            // The plaintext combines a fixed prefix, the package name and the current UTC date as
            // yyyyMMdd, so the token changes each UTC day. For package "a.b" it reads
            // "PP3API-APPAUTH_android_a.b_" followed by eight date digits.
            val plainText = "PP3API-APPAUTH_android_$packageName" + "_" + DateUtil.getUTCEpochNowTimeString("yyyyMMdd")
            // The result is nullable and is checked with ?.let before it is used for logging.
            val app_auth = EncryptUtil.encryptAes256Ecb(appAuthKey, plainText)
            app_auth?.let { enkey ->
                "[PP3CNetworkAccessor][requestAppAuth] app_auth plaintext:$plainText"
                "[PP3CNetworkAccessor][requestAppAuth] AES256ECB暗号化Base32エンコード:$enkey"
            }
            // A null token leaves app_auth out of the body, because JSONObject.put with a null
            // value removes the key.
            it.put("app_auth", app_auth)
        }
        val body = reqJson.toString()

        // The status and body come back as strings, and parsing the JSON is left to the caller.
        return requestUrl("POST", headers, appAuthUrl, params, body)
    }

    /**
     * ユーザー情報取得
     * @param userInfoUrl userInfoUrl
     * @param packageName packageName
     * @param appAuthKey appAuthKey
     */
    @ExperimentalUnsignedTypes
    override fun requestGetUserInfo(userInfoUrl: String, packageName: String, appAuthKey: String): Pair<String?, String?> {
        "[PP3CNetworkAccessor][requestGetUserInfo] appAuthUrl:$userInfoUrl, packageName:$packageName, appAuthKey:$appAuthKey"

        // リクエストヘッダー
        val headers = HashMap<String, String>().also {
            // These headers and body fields match requestAppAuth.
            it["Content-type"] = "application/json"
            PP3CNetworkAccessorIF.defaultUserAgent?.let { userAgent ->
                it["User-Agent"] = userAgent
            }
        }

        // リクエストクエリ
        val params = HashMap<String, String>()

        // リクエストボディ
        val time = Date().time.toString()
        val reqJson = JSONObject().also {
            it.put("os", "android")
            it.put("app", packageName)
            it.put("uuid", userDataAccessor.uuid)
            it.put("time", time)

            // Only the USERINFO prefix differs from requestAppAuth, so the two endpoints get
            // different tokens for the same key, package and day.
            val plainText = "PP3API-USERINFO_android_$packageName" + "_" + DateUtil.getUTCEpochNowTimeString("yyyyMMdd")
            val app_auth = EncryptUtil.encryptAes256Ecb(appAuthKey, plainText)
            app_auth?.let { enkey ->
                "[PP3CNetworkAccessor][requestAppAuth] app_auth plaintext:$plainText"
                "[PP3CNetworkAccessor][requestAppAuth] AES256ECB暗号化Base32エンコード:$enkey"
            }
            it.put("app_auth", app_auth)
        }
        val body = reqJson.toString()

        // The call returns the same (status, body) shape as requestAppAuth.
        return requestUrl("POST", headers, userInfoUrl, params, body)
    }

    /**
     * リクエスト処理
     * @param method リクエストメソッド
     * @param headers リクエストヘッダー
     * @param url URL
     * @param queryParams リクエストクエリ
     * @param requestBody リクエストボディ
     * @return appAuthレスポンス ( レスポンスステータス, レスポンス本文 )
     */
    override fun requestUrl(
            method: String,
            headers: HashMap<String, String>,
            url: String,
            queryParams: HashMap<String, String>,
            requestBody: String
    ): Pair<String?, String?> {
        "[PP3CNetworkAccessor][requestUrl] method = $method"
        "[PP3CNetworkAccessor][requestUrl] url = $url"
        "[PP3CNetworkAccessor][requestUrl] headers = $headers"
        "[PP3CNetworkAccessor][requestUrl] queryParams = $queryParams"
        "[PP3CNetworkAccessor][requestUrl] requestBody = $requestBody"

        // conn stays nullable so the disconnect in finally works even when opening the connection
        // fails.
        var conn: HttpURLConnection? = null
        // result starts as (null, null), and that pair is what any caught exception returns.
        var result = Pair<String?, String?>(null, null)
        try {
            // クエリパラメータ
            var query = ""
            // Each key and value is URL-encoded as UTF-8, and pairs are joined with "&". For
            // example, {a=1, b=x y} gives "a=1&b=x+y", in whatever order the HashMap iterates.
            queryParams.forEach { (k, v) ->
                if (query.isNotEmpty()) {
                    query += "&"
                }
                val key = URLEncoder.encode(k, "UTF-8")
                val value = URLEncoder.encode(v, "UTF-8")
                query += "$key=$value"
            }

            var urlstring = url
            // "?" and the query are appended only when there is at least one parameter.
            if (queryParams.size > 0) {
                urlstring += "?" + query
            }

            // コネクション設定
            val httpUrl = URL(urlstring)
            conn = httpUrl.openConnection() as HttpURLConnection
            conn.requestMethod = method
            // Redirects are not followed, so a 3xx response comes back as its status with a null
            // body.
            conn.instanceFollowRedirects = false

            // doOutput is enabled for every method except GET, but a body is only written for
            // POST.
            conn.doOutput = method != "GET"
            conn.doInput = true

            // The connect timeout is 3 seconds and the read timeout is 30 seconds. When either
            // expires, a SocketTimeoutException is thrown and caught below.
            conn.connectTimeout = 3000
            conn.readTimeout = 30000

            // リクエストヘッダー設定
            headers.forEach { (k, v) ->
                conn.setRequestProperty(k, v)
            }
            // Headers must be set before connect, because HttpURLConnection rejects
            // setRequestProperty once connected.
            conn.connect()

            // リクエストボディ送信
            if (method == "POST") {
                // PrintStream encodes with the platform default charset, and close finishes
                // sending the body.
                val os = conn.outputStream
                val ps = PrintStream(os)
                ps.print(requestBody)
                ps.close()
            }

            // Reading responseCode waits for the server's status line.
            val responseCode: Int = conn.responseCode
            "[PP3CNetworkAccessor][requestUrl] responseCode = $responseCode"

            // Only 200 is read as success, so any other status, including other 2xx codes, yields
            // a null body.
            result = if (responseCode == HttpURLConnection.HTTP_OK) {
                // レスポンス受信
                val bis = BufferedInputStream(conn.inputStream)
                val reader = BufferedReader(InputStreamReader(bis))
                val sb = StringBuilder()
                // forEachLine drops line terminators, so a multi-line body is joined without
                // newlines, and the reader is closed afterwards.
                reader.forEachLine {
                    sb.append(it)
                }
                val response = sb.toString()
                Pair(responseCode.toString(), response)
            } else {
                Pair(responseCode.toString(), null)
            }

            "[PP3CNetworkAccessor][requestUrl] url=$urlstring,result = $result"
        } catch (e: SocketTimeoutException) {
            "[PP3CNetworkAccessor][requestUrl] SocketTimeoutException($e)"
        } catch (e: IOException) {
            "[PP3CNetworkAccessor][requestUrl] IOException($e)"
        } catch (e: InterruptedException) {
            "[PP3CNetworkAccessor][requestUrl] InterruptedException($e)"
        } finally {
            // コネクション切断
            conn?.disconnect()
        }

        // Returns either the pair set in the try block or the initial (null, null).
        return result
    }
}
