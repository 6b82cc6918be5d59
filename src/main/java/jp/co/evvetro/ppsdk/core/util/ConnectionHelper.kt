package jp.co.evvetro.ppsdk.core.util

import android.content.Context
import android.net.ConnectivityManager
import java.net.HttpURLConnection
import jp.co.evvetro.ppsdk.core.interfaces.PP3CNetworkAccessorIF

/**
 * 通信状態の確認とHTTP接続の共通設定
 */
object ConnectionHelper {

    /**
     * Base URL (scheme://host[:port]) that replaces the SDK's server hosts, read from the system
     * property "jp.co.evvetro.ppsdk.server"; unset means the hosts written in the code.
     * A URL https://HOST/PATH then becomes BASE/HOST/PATH.
     */
    private const val SERVER_PROPERTY = "jp.co.evvetro.ppsdk.server"

    fun serverUrl(url: String): String {
        val base = System.getProperty(SERVER_PROPERTY)
        if (base.isNullOrEmpty()) {
            return url
        }
        return base.trimEnd('/') + "/" + url.substringAfter("://")
    }

    /** ネットワークが利用可能か */
    fun isNetworkAvailable(context: Context): Boolean = isNetworkConnected(context)

    /** ネットワークに接続しているか */
    fun isNetworkConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val info = cm.activeNetworkInfo ?: return false
        return info.isConnected
    }

    /** 接続の共通設定（リダイレクトしない、キャッシュしない） */
    fun configure(connection: HttpURLConnection) {
        connection.instanceFollowRedirects = false
        connection.useCaches = false
    }

    /** 接続の共通設定とUser-Agent */
    fun setCommonRequestProperties(connection: HttpURLConnection) {
        configure(connection)
        PP3CNetworkAccessorIF.defaultUserAgent?.let { connection.setRequestProperty("User-Agent", it) }
    }
}
