/*
 * Opens an HTTP GET connection that is already connected, with shared request properties from
 * ConnectionHelper. Any exception, from a malformed URL or a failed connect, is printed and null
 * is returned, because the variable is assigned only after apply finishes.
 */
package jp.co.evvetro.ppsdk.core.http

import android.os.Build
import jp.co.evvetro.ppsdk.core.util.ConnectionHelper
import java.net.HttpURLConnection
import java.net.URL

class HttpRequestExecutor {
    companion object {
        /**
         * Used for both connect and read, in milliseconds: 60 seconds.
         */
        private const val TIMEOUT = 60000

        fun openConnection(requestUrl: String): HttpURLConnection? {
            var connection :HttpURLConnection? = null
            try {
                val url = URL(requestUrl)
                // Keep-alive is disabled on API levels below 8.
                if (Build.VERSION.SDK.toInt() < 8) {
                    // This system property is process-wide, so it affects every later connection.
                    System.setProperty("http.keepAlive", "false")
                }

                connection = (url.openConnection() as HttpURLConnection).apply {
                    readTimeout = TIMEOUT
                    connectTimeout = TIMEOUT
                    requestMethod = "GET"
                    ConnectionHelper.setCommonRequestProperties(this)
                    connect()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return connection
        }
    }
}
