/*
 * The text form of encrypted bytes: the IV and ciphertext as strings, each paired with the
 * Encoding used for it, plus an optional alias. DEFAULT is Base64 with its default flags.
 */
package app.ble

import android.util.Base64

/** Encrypted bytes and their IV as stored text. */
class EncryptedPayload(
    val iv: String?,
    val ivEncoding: Encoding,
    val cipherText: String?,
    val cipherTextEncoding: Encoding,
    val alias: String?
) {
    enum class Encoding(private val flags: Int) {
        DEFAULT(Base64.DEFAULT);

        fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, flags)
        fun decode(text: String?): ByteArray = Base64.decode(text, flags)
    }
}
