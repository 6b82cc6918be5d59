/*
 * Declares HTTP access for the SDK and builds its API endpoints. requestUrl and both auth calls
 * return a pair of nullable strings (status, body), and the auth calls also declare JSONException.
 * In the companion, getAppAuthDomain switches on the fixed literal "PRO", so its first branch is
 * always taken and appAuthUrl and userInfoUrl are both built on the PRO domain, differing only in
 * path, before ConnectionHelper.serverUrl gives the final string. defaultUserAgent reads the
 * http.agent system property.
 */
package jp.co.evvetro.ppsdk.core.interfaces

import java.util.HashMap
import jp.co.evvetro.ppsdk.core.util.ConnectionHelper

import org.json.JSONException

interface PP3CNetworkAccessorIF {
	/**
	 * Returns (status code, body); on a connection failure both are null, and the body is null unless the status is 200.
	 */
	fun requestUrl(
		method: String,
		headers: HashMap<String, String>,
		url: String,
		queryParams: HashMap<String, String>,
		requestBody: String,
	): Pair<String?, String?>

	@Throws(JSONException::class)
	fun requestAppAuth(appAuthUrl: String, packageName: String, appAuthKey: String): Pair<String?, String?>

	@Throws(JSONException::class)
	fun requestGetUserInfo(userInfoUrl: String, packageName: String, appAuthKey: String): Pair<String?, String?>

	companion object {
		/**
		 * API HTTPリクエストメソッド（GET)
		 */
		const val HTTP_REQUEST_GET = "GET"

		/**
		 * API HTTPリクエストメソッド（POST)
		 */
		const val HTTP_REQUEST_POST = "POST"

		/**
		 * 認証引数用接頭辞
		 */
		const val PREFIX_APP_AUTH: String = "PP3API-APPAUTH"

		/**
		 * 認証引数用接頭辞
		 */
		const val PREFIX_GET_USER_INFO: String = "PP3API-USERINFO"

		/**
		 * 接続先環境のドメイン部分（接続先環境はPRO）
		 */
		private fun getAppAuthDomain(): String {
			return when ("PRO") {
				"PRO" -> "pp3-sdk-api.evvetro.jp"
				"STG" -> "pp3-sdk-api.stg.evvetro.jp"
				"DEV" -> "pp3-sdk-api.dev.evvetro.jp"
				else -> "pp3-sdk-api.evvetro.jp"
			}
		}

		/**
		 * アプリ認証API URL
		 */
		val appAuthUrl: String
			get() {
				val url = StringBuilder()
				url.append("https://")
				url.append(getAppAuthDomain())
				url.append("/api/appauth")
				return ConnectionHelper.serverUrl(url.toString())
			}

		/**
		 * ユーザ情報取得API URL
		 */
		val userInfoUrl: String
			get() {
				val url = StringBuilder()
				url.append("https://")
				url.append(getAppAuthDomain())
				url.append("/api/userinfo")
				return ConnectionHelper.serverUrl(url.toString())
			}

		// デフォルトのUserAgentを取得する（取得できない場合はnull）
		val defaultUserAgent: String?
			get() {
				try {
					return System.getProperty("http.agent")
				} catch (e: Exception) {
				}
				// Reached only when reading the property throws; an unset property already makes
				// System.getProperty return null above.
				return null
			}
	}
}
