/*
 * Bridges EncryptedPayload text and SecureStorage bytes. On decrypt, each text field is decoded
 * with its own Encoding before storage decrypts it. On encrypt, the IV and data that storage
 * returns are encoded with the default Encoding.
 */
package app.ble

/** Text payloads in and out of a SecureStorage; a null alias means the default one. */
class CipherHelperImpl(private val storage: SecureStorage) : CipherHelper {
    override fun decrypt(payload: EncryptedPayload): ByteArray = storage.decrypt(
        EncryptedData(
            payload.cipherTextEncoding.decode(payload.cipherText),
            payload.ivEncoding.decode(payload.iv),
            payload.alias ?: KeyAliases.Alias.KEY.name
        )
    )

    override fun encrypt(data: ByteArray, alias: String?): EncryptedPayload {
        val encrypted = storage.encrypt(data, alias ?: KeyAliases.Alias.KEY.name)
        val encoding = EncryptedPayload.Encoding.DEFAULT
        // The payload records the alias that storage returned in its EncryptedData, not the
        // argument passed in.
        return EncryptedPayload(encoding.encode(encrypted.iv()), encoding, encoding.encode(encrypted.data()), encoding, encrypted.alias())
    }
}
