/*
 * Hashes a string with SHA-256 and returns the digest as lowercase hex, or an empty string if
 * hashing throws.
 */
package jp.co.evvetro.ppsdk.core.util

import java.security.MessageDigest

/**
 * ハッシュ系ユーティリティクラス
 */
object HashUtil {

    /**
     * SHA256ハッシュを算出する
     * @param input : ハッシュ値算出対象の文字列
     * @return ハッシュ値の16進数文字列(失敗時は空文字列)
     */
    fun hashSha256(input : String) : String {
        try {
            /* SHA-256を適用 */
            val hashByte = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())

            /* 16進数の文字列に変換 */
            val hashString = hashByte.fold("") { str, it -> str + "%02x".format(it) }
            return hashString
        } catch (e : Exception) {
            return ""
        }
    }
}
