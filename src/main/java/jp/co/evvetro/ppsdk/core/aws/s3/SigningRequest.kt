/*
 * Supplies the pieces of an AWS Signature Version 4 style request signature. The companion builds
 * the canonical header block, the signed-header list and the canonical query string, hashes text
 * with SHA-256, computes HMACs and renders bytes as lowercase hex. Each instance holds the
 * endpoint, HTTP method, service and region for subclasses. It also holds two formatters pinned to
 * UTC, so the timestamp and the date scope agree whatever the device time zone.
 */
package jp.co.evvetro.ppsdk.core.aws.s3

import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.TreeMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal abstract class SigningRequest(
  mEndpointUrl: URL,
  mHttpMethod: String,
  mServiceName: String,
  mRegionName: String
) {

  companion object SigningUtils {
    private const val TIME_ZONE_ID = "UTC"

    /**
     * Form-encodes the value as UTF-8. When isPath is true, encoded slashes are turned back into
     * '/', so "a/b" stays "a/b" rather than "a%2Fb". If encoding throws, the raw value is returned
     * unchanged.
     */
    fun encodeUriComponent(value: String, isPath: Boolean): String {
      val encoded = try {
        // URLEncoder.encodeはUTF-8を使用
        URLEncoder.encode(value, "UTF-8")
      } catch (e: Exception) {
        return value // エラーの場合は元の値を返す
      }

      // パスの場合、'/'をエンコードしない
      return if (isPath) {
        encoded.replace("%2F", "/")
      } else {
        encoded
      }
    }

    fun toHex(data: ByteArray): String {
      val sb = StringBuilder(data.size * 2)
      for (b in data) {
        // Integer.toHexString sign-extends negative bytes, so 0x80 gives "ffffff80" and the
        // substring keeps "80". 0x0a gives "a", so a leading "0" is written first, keeping two
        // characters per byte.
        var hex = Integer.toHexString(b.toInt())
        when {
          hex.length == 1 -> sb.append("0")
          hex.length == 8 -> hex = hex.substring(6)
        }

        sb.append(hex)
      }

      return sb.toString().lowercase(Locale.getDefault())
    }

    /**
     * get signed headers
     */
    fun signedHeaders(headers: Map<String, String>): String {
      // Sort the headers by name, in case-insensitive order
      val sortedHeaders = ArrayList(headers.keys)
      // A case-insensitive sort followed by lowercasing turns {"X-Amz-Date", "Host"} into
      // "host;x-amz-date", with no separator before the first name.
      sortedHeaders.sortWith(String.CASE_INSENSITIVE_ORDER)

      // Build the signed headers component of the result
      val signedHeaders = StringBuilder()
      for (header in sortedHeaders) {
        if (signedHeaders.isNotEmpty()) {
          signedHeaders.append(";")
        }
        signedHeaders.append(header.lowercase(Locale.getDefault()))
      }

      return signedHeaders.toString()
    }

    /**
     * Hashes the UTF-8 bytes of the text; any failure is rethrown as a RuntimeException.
     */
    fun sha256(value: String): ByteArray {
      return try {
        val md = MessageDigest.getInstance("SHA-256")
        md.update(value.toByteArray(Charset.forName("UTF-8")))
        md.digest()
      } catch (e: Exception) {
        throw RuntimeException("Unable to compute hash while signing request: ${e.message}", e)
      }
    }

    // 指定アルゴリズムのHMAC値を返す
    fun hmacSha(stringData: String, key: ByteArray, cryptoAlgorithm: String): ByteArray {
      // The same algorithm name, for example "HmacSHA256", selects both the Mac and the key spec;
      // an unknown name or a bad key surfaces as a RuntimeException.
      return try {
        val data = stringData.toByteArray(Charset.forName("UTF-8"))
        val mac = Mac.getInstance(cryptoAlgorithm)
        mac.init(SecretKeySpec(key, cryptoAlgorithm))
        return mac.doFinal(data)
      } catch (e: Exception) {
        throw RuntimeException("Unable to calculate a request signature: ${e.message}", e)
      }
    }
    /**
     * Emits one "name:value\n" line per header in case-insensitive name order, with names
     * lowercased and runs of whitespace in names and values collapsed to one space.
     */
    fun canonicalHeaders(headers: Map<String, String>): String {
      if (headers.isEmpty()) {
        return ""
      }

      // sort keys
      val sortedHeaders = ArrayList(headers.keys)
      sortedHeaders.sortWith(String.CASE_INSENSITIVE_ORDER)

      // 正規表現でスペースを1つにする
      val spacePattern = Regex("\\s+")
      val canonicalHeaders = StringBuilder()
      for (key in sortedHeaders) {
        canonicalHeaders
          .append(spacePattern.replace(key.lowercase(Locale.getDefault()), " "))
          .append(":")
          .append(headers[key]?.let { spacePattern.replace(it, " ") })
          .append("\n")
      }

      return canonicalHeaders.toString()
    }
    fun canonicalQueryString(parameters: Map<String, String>): String {
      if (parameters.isEmpty()) {
        return ""
      }

      // The TreeMap orders pairs by encoded key, so {b=2, a=1} becomes "a=1&b=2". Two keys that
      // encode alike keep only the later value.
      val sortedParams = TreeMap<String, String>()
      for ((key, value) in parameters) {
        // すべてエンコードする
        sortedParams[encodeUriComponent(key, false)] = encodeUriComponent(value, false)
      }

      val canonicalQueryString = StringBuilder()
      val iterator = sortedParams.entries.iterator()
      while (iterator.hasNext()) {
        val (key, value) = iterator.next()
        canonicalQueryString.append(key).append("=").append(value)
        if (iterator.hasNext()) {
          canonicalQueryString.append("&")
        }
      }

      return canonicalQueryString.toString()
    }
  }

  internal var endpoint: URL = mEndpointUrl
  internal var httpMethod: String = mHttpMethod
  internal var serviceName: String = mServiceName
  internal var regionName: String = mRegionName

  /**
   * The timestamp is an eight-digit date, 'T', a six-digit time and 'Z'; the scope date is the
   * eight digits alone.
   */
  internal val timestampFormat = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US)
  internal val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.US)

  init {
    // タイムゾーンをUTCに設定
    timestampFormat.timeZone = TimeZone.getTimeZone(TIME_ZONE_ID)
    dateFormat.timeZone = TimeZone.getTimeZone(TIME_ZONE_ID)
  }
}
