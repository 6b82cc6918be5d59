/*
 * Encrypts a string with AES in ECB mode and returns the ciphertext as padded Base32 text, or null
 * if any step throws. The first 32 UTF-8 bytes of the key string form the AES-256 key, and
 * encodeBase32 here is called only on the cipher output.
 */
package jp.co.evvetro.ppsdk.core.util

import android.annotation.SuppressLint

import java.nio.charset.Charset
import java.security.Key

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

import kotlin.math.ceil

/**
 * 暗号化系ユーティリティクラス
 */
object EncryptUtil {

    /**
     * AES-256ECB 暗号化
     * @param key : AES-256ECB の共通鍵
     * @param plainText : 変換対象の文字列
     * @return 暗号化後のBase32エンコードされた文字列(失敗時はnull)
     */
    @SuppressLint("GetInstance")
    @ExperimentalUnsignedTypes
    fun encryptAes256Ecb(key : String, plainText : String) : String? {
        return try {
            // Takes bytes 0 to 31 of the key. A key shorter than 32 UTF-8 bytes makes
            // SecretKeySpec throw, which ends in null.
            val secretKey : Key = SecretKeySpec(
                key.toByteArray(Charset.forName("UTF-8")),
                0,
                32,
                "AES"
            )
            val cipher : Cipher = Cipher.getInstance("AES/ECB/PKCS5Padding") // 暗号化情報 : AES/ECBモード/PKCS5パディング
            cipher.init(Cipher.ENCRYPT_MODE,secretKey) // 暗号化する共通鍵を設定
            val encryptedData : ByteArray = cipher.doFinal(plainText.toByteArray(Charset.forName("UTF-8")))
            encodeBase32(encryptedData)
        }catch (e : Exception){
            null
        }
    }

    /**
     * Base32エンコード
     * @param data : Base32エンコード対象の byte[] 配列
     * @return Base32エンコードされた文字列
     */
    @Suppress("SpellCheckingInspection")
    @ExperimentalUnsignedTypes
    private fun encodeBase32(data: ByteArray): String {
        val base32Table = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        val dataSize = data.size
        // 5バイト単位のブロック数
        val blockCount = ceil(dataSize / 5.0).toInt()
        val remainder = dataSize % 5
        // 最終ブロックで有効な文字数(以降は'='で埋める)
        val targetChunkSize = ceil((8.0 * remainder) / 5.0).toInt()
        // Sized to whole blocks, so the zero bytes after the copied data fill out the final
        // partial block.
        val chunks = ByteArray(5 * blockCount)
        data.copyInto(chunks)
        val buffer = StringBuilder()
        for (i in 0 until blockCount) {
            var index: ULong = 0u
            for (j in 0..4) {
                // Packs the five bytes big-endian into the low 40 bits; toUByte stops negative
                // bytes from sign-extending.
                index = index or (chunks[i * 5 + j].toUByte().toULong() shl ((4 - j) * 8))
            }
            for (j in 0..7) {
                buffer.append(
                    if (i + 1 == blockCount && remainder != 0 && j >= targetChunkSize) {
                        '='
                    } else {
                        // Reads the 40 bits as eight 5-bit groups from the top, each one an index
                        // into the 32-character table.
                        base32Table[((index shr ((7 - j) * 5)) and 0x1FuL).toInt()]
                    }
                )
            }
        }
        return buffer.toString()
    }
}
