/*
 * Encrypts and decrypts bytes under named sub-aliases as EncryptedData; it can also resolve
 * aliases and clear everything.
 */
package app.ble

abstract class SecureStorage {
    abstract val isAvailable: Boolean
    abstract fun resolveAlias(subAlias: String?): String?
    abstract fun clearAll()
    abstract fun encrypt(data: ByteArray, subAlias: String): EncryptedData
    abstract fun decrypt(encrypted: EncryptedData): ByteArray
}
