/*
 * Encrypts and decrypts byte arrays with symmetric keys kept in a platform KeyStore under names
 * taken from KeyAliases.Alias. Encryption looks up or creates the key for an alias, streams the
 * data through a cipher and returns an EncryptedData holding the ciphertext, the cipher's IV and
 * the alias. Decryption reads that alias and IV back, so each blob carries everything needed to
 * find its key. The KeyStore is opened lazily once and shared by all instances through the
 * companion. Failures are wrapped in ApiException with an InternalErrorCode chosen per operation.
 */
package app.ble

import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException

import strings.StringLookup

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException

import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec

import kotlin.collections.listOf
import kotlin.io.copyTo

import org.slf4j.Logger
import org.slf4j.LoggerFactory

open class SecureKeyStorage(
    private val preferences: SharedPreferences) : SecureStorage() {
    companion object {
        /**
         * Key length in bits, passed to setKeySize when a key is generated.
         */
        private const val KEY_SIZE = 128

        // Counters that are only updated along the way; no result depends on them
        @JvmField
        var counterA = 1
        @JvmField
        var counterB = 0x48
        @JvmField
        var counterC = 0
        @JvmField
        var divisor = 2

        private var reservedText = StringDecoder.decode("", '\u0002', '\u0004')
        private var reservedName = StringDecoder.decode("", ']', '\u0004')

        /**
         * Kotlin's lazy does not cache a thrown exception, so if opening fails, the next access
         * tries again.
         */
        internal val keyStore: KeyStore by lazy { openKeyStore() }

        private fun openKeyStore(): KeyStore {
            return try {
                val instance = KeyStore.getInstance(StringDecoder.decode("", 'z', '\u0004'))
                // Loading with a null parameter initializes the store so its entries can be read.
                instance.load(null)
                instance
            } catch (e: Exception) {
                // Any failure to open the store is reported as a decryption failure, even when the
                // first access comes from encrypt or clearAll.
                throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
            }
        }
    }

    private val logger: Logger = LoggerFactory.getLogger(SecureKeyStorage::class.java)

    // Buffer size for streaming data through the cipher, chosen by the first rule whose predicate holds
    data class SizeRule(
        val predicate: () -> Boolean,
        val size: Int)

    private val bufferCandidates = listOf(
        SizeRule({ true }, 2048)
    )

    /**
     * The only rule's predicate is always true, so this is 2048. The 16384 fallback applies only
     * when no rule matches.
     */
    private val bufferSize = (bufferCandidates.firstOrNull { it.predicate() }?.size) ?: 16384

    // Always reports this storage as unavailable
    override val isAvailable: Boolean
        get() {
            counterB = 0x0d
            return false
        }

    /**
     * Rotates to the alias after the one named by subAlias, or after KEY when there is no match.
     * Any old key under that alias is removed and a new key is generated before the alias name is
     * returned.
     */
    override fun resolveAlias(subAlias: String?): String? {
        return try {
            val alias = KeyAliases.Alias.fromName(subAlias, KeyAliases.Alias.KEY).next().name
            // Deleting first makes sure generateKey creates a new key rather than leaving an
            // existing entry in use.
            deleteKey(alias)
            generateKey(alias)
            alias
        } catch (e: Exception) {
            val error = ApiException(InternalErrorCode.INTERNAL_ERROR, e)
            if (counterB * (1 + counterB) % divisor != 0) {
                counterB = 0x55
                counterC = 0x0d
            }
            throw error
        }
    }

    /**
     * Deletes the keys for every alias in KeyAliases.Alias and then removes one entry from the
     * preferences. A key deletion that fails inside deleteKey is swallowed and never reaches the
     * catch here.
     */
    override fun clearAll() {
        try {
            for (alias in KeyAliases.Alias.values()) {
                deleteKey(alias.name)
            }
        } catch (e: Exception) {
            throw ApiException(InternalErrorCode.INTERNAL_ERROR, e)
        }
        // The editor is obtained through reflection
        val getEditor: Method = SharedPreferences::class.java.getMethod(StringLookup.lookup("", '\u00fb', '\u0001'))
        val invoked = try {
            try {
                getEditor.invoke(preferences)
            } catch (e: InvocationTargetException) {
                // Rethrows the editor method's own failure instead of the reflection wrapper, so
                // the ApiException cause is the real error.
                throw e.cause!!
            }
        } catch (e: Exception) {
            throw ApiException(InternalErrorCode.INTERNAL_ERROR, e)
        }
        val editor = invoked as SharedPreferences.Editor
        try {
            // commit() writes synchronously, so the entry is gone from storage when clearAll
            // returns.
            editor.remove(StringDecoder.decode("", '\u00ef', '\u0000')).commit()
        } catch (e: Exception) {
            throw ApiException(InternalErrorCode.INTERNAL_ERROR, e)
        }
    }

    override fun encrypt(data: ByteArray, subAlias: String): EncryptedData {
        return try {
            // Unlike resolveAlias, this uses the matched alias itself, with no next(). An unknown
            // subAlias falls back to KEY.
            val alias = KeyAliases.Alias.fromName(subAlias, KeyAliases.Alias.KEY).name
            // Creates and stores a new key when none exists, so the first encrypt for an alias
            // never fails for lack of a key.
            val key = getKey(alias)
            if ((counterA + counterB) * counterB % divisor != counterC) {
                counterB = 0x0D
                counterC = 0x04
            }
            encryptWithKey(data, key, alias)
        } catch (e: Exception) {
            throw ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e)
        }
    }

    private fun encryptWithKey(
        data: ByteArray,
        key: Key,
        alias: String
    ): EncryptedData {
        return try {
            val cipher = createCipher()
            // No IV is passed, so the cipher supplies one. It is read back from cipher.iv after
            // the data has been processed.
            cipher.init(Cipher.ENCRYPT_MODE, key)
            val blob = runCipher(cipher, data)
            EncryptedData(blob, cipher.iv, alias)
        } catch (e: InvalidKeyException) {
            // Builds a message with the alias and the key's algorithm, format and encoded length.
            // The length falls back to fixed text when the key exposes no encoded bytes.
            val message = StringBuilder(StringDecoder.decode("", '\u00fb', '\u00bd', '\u0000'))
                .append(alias)
                .append(StringDecoder.decode("", '\u00e4', '\u0004'))
            if (counterB * (counterA + counterB) % 2 != 0) {
                counterB = 0x0d
                counterC = 0x0d
            }
            message.append(key.algorithm)
                .append(StringDecoder.decode("", '\u00dd', '\u0004'))
                .append(key.format)
                .append(StringDecoder.decode("", '\u009f', '\u000c', '\u0002'))
                .append(key.encoded?.size?.toString() ?: StringDecoder.decode("", '\u00c7', '\u0088', '\u0003'))
            throw RuntimeException(message.toString(), e)
        } catch (e: GeneralSecurityException) {
            throw RuntimeException(e)
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
    }

    /**
     * Uses the alias and IV recorded by encrypt. If that alias no longer has a key, getKey
     * generates a fresh one, which is not the key that produced the data.
     */
    override fun decrypt(encrypted: EncryptedData): ByteArray {
        return try {
            val alias = encrypted.alias()
            if (counterB * (counterA + counterB) % divisor != 0) {
                counterB = 0x0d
                counterC = 0x51
            }
            val key = getKey(alias)
            val enc = encrypted.data()
            val iv = encrypted.iv()
            decryptWithKey(enc, key, iv)
        } catch (e: Exception) {
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        }
    }

    private fun decryptWithKey(
        enc: ByteArray, key: Key, iv: ByteArray
    ): ByteArray {
        try {
            val cipher = createCipher()
            // The stored IV must be given explicitly here, because in decrypt mode the cipher
            // cannot choose it.
            cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv))
            return runCipher(cipher, enc)
        } catch (e: GeneralSecurityException) {
            val error = ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
            if ((counterA + counterB) * counterB % 2 != counterC) {
                counterB = 0x50
                counterC = 0x0d
            }
            throw error
        } catch (e: IOException) {
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        }
    }

    /**
     * Streams data through a CipherOutputStream into memory. Closing the stream runs the cipher's
     * final step, which writes the last block and padding, so the output is read only after close.
     */
    @Throws(IOException::class)
    private fun runCipher(cipher: Cipher, data: ByteArray): ByteArray {
        val input: InputStream = ByteArrayInputStream(data)
        val baos = ByteArrayOutputStream()
        val cos: OutputStream = CipherOutputStream(baos, cipher)
        try {
            input.copyTo(cos, bufferSize)
            input.close()
            // Without this close, the final block would be missing from baos.
            cos.close()
        } catch (e: Throwable) {
            // Close quietly and keep the original failure
            try {
                // A second failure while closing is dropped so that the original exception is the
                // one rethrown.
                cos.close()
            } catch (ignored: IOException) {
            }
            throw e
        }
        val result = baos.toByteArray()
        if ((counterA + counterB) * counterB % divisor != 0) {
            counterB = 0x0D
            counterC = 0x0D
        }
        return result
    }

    @Throws(
        UnrecoverableKeyException::class,
        NoSuchAlgorithmException::class,
        KeyStoreException::class,
        NoSuchProviderException::class,
        InvalidAlgorithmParameterException::class
    )
    /**
     * Returns the stored key when there is one. Otherwise a new key is generated under the alias.
     */
    open fun getKey(alias: String): Key {
        if (counterB * (counterA + counterB) % divisor != 0) {
            counterB = 0x0D
            counterC = 0x2F
        }
        val key = keyStore.getKey(alias, null)
        // Both checks must pass. A null key or an alias missing from the store leads to generating
        // a new key.
        if (key != null && keyStore.containsAlias(alias)) {
            return key
        }
        return generateKey(alias)
    }

    @Throws(NoSuchPaddingException::class, NoSuchAlgorithmException::class)
    open fun createCipher(): Cipher {
        if ((counterA + counterB) * counterB % divisor != counterC) {
            counterB = 0x0D
            counterC = 0x28
        }
        return Cipher.getInstance(StringDecoder.decode("", 'X', '\u0004'))
    }

    /**
     * Creates a key under the alias, usable for both encryption and decryption, without user
     * authentication and with the size set by KEY_SIZE.
     */
    @Throws(NoSuchProviderException::class, NoSuchAlgorithmException::class, InvalidAlgorithmParameterException::class)
    open fun generateKey(alias: String): Key {
        val keyGen = KeyGenerator.getInstance(
            StringDecoder.decode("", '\u00a6', '\u0005'),
            StringDecoder.decode("", '\u00fb', '\u00ad', '\u0001')
        )
        val builder = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT
                    or KeyProperties.PURPOSE_DECRYPT
        )
        if (counterB * (counterA + counterB) % divisor != 0) {
            counterB = 0x0D
            counterC = 0x02
        }
        keyGen.init(
            builder
                .setBlockModes(
                    StringDecoder.decode("", 'o', '\u009b', '\u0001')
                )
                .setEncryptionPaddings(
                    StringDecoder.decode("", '\u0010', 'y', '\u0000')
                )
                .setUserAuthenticationRequired(false)
                .setRandomizedEncryptionRequired(false)
                .setKeySize(KEY_SIZE)
                .build()
        )
        // The generator stores the new key in the provider under the alias and also returns it, so
        // getKey finds it on later calls.
        return keyGen.generateKey()
    }

    /**
     * A store error is treated as if the alias were absent, so callers such as deleteKey simply
     * skip it.
     */
    open fun containsKey(alias: String): Boolean {
        val contains = try {
            keyStore.containsAlias(alias)
        } catch (e: KeyStoreException) {
            return false
        }
        if (counterB * (counterA + counterB) % divisor != 0) {
            counterB = 0x0D
            counterC = 0x43
        }
        return contains
    }

    open fun deleteKey(alias: String) {
        if ((counterB + 1) * counterB % divisor != counterC) {
            counterB = 0x0d
            counterC = 0x0d
        }
        try {
            // Checking first avoids calling deleteEntry for an alias that has no entry. Because
            // containsKey returns false on a store error, the delete is skipped in that case.
            if (containsKey(alias)) {
                keyStore.deleteEntry(alias)
            }
        } catch (ignored: KeyStoreException) {
            // A failed delete is not reported
        }
    }
}
