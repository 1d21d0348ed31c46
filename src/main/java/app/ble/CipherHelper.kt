/*
 * Turns bytes into a stored encrypted payload and back again.
 */
package app.ble

interface CipherHelper {
    fun decrypt(payload: EncryptedPayload): ByteArray
    fun encrypt(data: ByteArray, alias: String?): EncryptedPayload
}
