/*
 * Fetches a URL and returns the body read by GzipUtil only on HTTP 200. Any other status, a null
 * connection or an exception returns an empty string rather than null. The connection is
 * disconnected in finally in every case.
 */
package jp.co.evvetro.ppsdk.core.net

import jp.co.evvetro.ppsdk.core.http.HttpRequestExecutor
import jp.co.evvetro.ppsdk.core.util.GzipUtil
import java.net.HttpURLConnection

class DefaultUrlFetcher : UrlFetcher {
    override fun fetch(url: String): String? {
        var s :String? = ""
        var con :HttpURLConnection? = null
        try {
            con = HttpRequestExecutor.openConnection(url)
            if (con != null) {
                val status = con.responseCode
                if (HttpURLConnection.HTTP_OK == status) {
                    s = GzipUtil.readGzipText(con.inputStream)
                }
            }

        } catch (e: Exception) {
            // On failure the result stays empty.
        } finally {
            try {
                con?.disconnect()
            } catch (e: Exception) {
                // A failed disconnect does not affect the result.
            }
        }
        return s
    }
}
