/*
 * Decompresses a gzip stream, decodes it as UTF-8 and returns the whole text as one string.
 */
package jp.co.evvetro.ppsdk.core.util

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.util.zip.GZIPInputStream

/**
 * Gzip系ユーティリティクラス
 */
object GzipUtil {

    /**
     * GZip圧縮されたJsonデータを取得して、テキストデータに変換する
     * @param inputStream : GZip圧縮されたJsonデータ
     * @return 文字列に変換したJsonデータ
     */
    fun readGzipText(inputStream: InputStream) : String {
        var line : String?
        val buffer = StringBuffer()
        // Bad gzip data makes this constructor or a later read throw IOException, which is not
        // caught here.
        val reader = BufferedReader(
            InputStreamReader(
                GZIPInputStream(inputStream), "utf-8")
        )
        // readLine strips line breaks, so the lines are joined with nothing between them.
        while ((reader.readLine().also { line = it }) != null) {
            buffer.append(line)
        }
        return buffer.toString()
    }
}
