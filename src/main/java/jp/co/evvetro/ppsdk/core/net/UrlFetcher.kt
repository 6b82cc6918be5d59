/*
 * Contract for fetching a URL's content as text, which may be null.
 */
package jp.co.evvetro.ppsdk.core.net

interface UrlFetcher {
    fun fetch(url: String): String?
}
