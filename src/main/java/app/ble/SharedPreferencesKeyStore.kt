/*
 * Acts as a key item whose persist() re-encrypts a value held in a SharedPreferences file. The
 * constructor opens that file with mode 0 through a Context method looked up by reflection.
 * persist() migrates only when a first stored entry exists and a second is absent. It then reads
 * the stored encrypted pair, decrypts it with a cipher helper, zero-pads it to MAX_LENGTH bytes,
 * re-encrypts it and commits the result under new preference keys. Each reflective call unwraps
 * InvocationTargetException so that callers see the invoked method's own exception.
 */
package app.ble

import android.content.Context
import android.content.SharedPreferences
import app.util.StringLookup
import java.lang.reflect.InvocationTargetException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SharedPreferencesKeyStore(private val context: Context) : KeyItem {
    private val logger: Logger = LoggerFactory.getLogger(SharedPreferencesKeyStore::class.java)
    private val preferences: SharedPreferences

    init {
        val preferencesName = StringDecoder.decodeB("", '8', '\u0002')
        // The method is looked up reflectively; its name is stored encoded.
        val getPreferences = Context::class.java.getMethod(
            StringLookup.decodeExtended("", '\u00d1', 'B', '\u0000'),
            String::class.java,
            Int::class.javaPrimitiveType
        )
        // Unwrapping the exception means the underlying exception reaches the caller, not the
        // reflection wrapper. The !! throws NullPointerException if the wrapper has no cause.
        preferences = (try {
            getPreferences.invoke(context, preferencesName, 0)
        } catch (e: InvocationTargetException) {
            throw e.cause!!
        }) as SharedPreferences
    }

    /**
     * Builds a new helper on each call. persist() uses one instance for both decrypt and encrypt.
     */
    fun createCipherProvider(): CipherHelper {
        return CipherHelperImpl(KeyProviderImpl(context))
    }

    override fun persist(): KeyItem.Status {
        val existingIvKey = StringDecoder.decodeA("", '?', '\u00f9', '\u0000')
        val getExistingIv = SharedPreferences::class.java.getMethod(
            StringLookup.decode("", '\u00ee', '\u0005'),
            String::class.java,
            String::class.java
        )
        val existingIv = (try {
            getExistingIv.invoke(preferences, existingIvKey, null)
        } catch (e: InvocationTargetException) {
            throw e.cause!!
        }) as String?
        // Only the second value is read when the first one is present.
        val existingCipher = if (existingIv != null) {
            val existingCipherKey = StringDecoder.decodeA("", '\u0013', '\u00bc', '\u0000')
            val getExistingCipher = SharedPreferences::class.java.getMethod(
                StringLookup.decode("", '\u00a8', '\u0004'),
                String::class.java,
                String::class.java
            )
            (try {
                getExistingCipher.invoke(preferences, existingCipherKey, null)
            } catch (e: InvocationTargetException) {
                throw e.cause!!
            }) as String?
        } else {
            null
        }
        // Migration proceeds only when the first entry is set and the second is missing. If both
        // are present, or the first is absent, the method returns NOT_REQUIRED without touching
        // the cipher provider.
        if (existingIv == null || existingCipher != null) {
            return KeyItem.Status.NOT_REQUIRED
        }

        val provider = createCipherProvider()
        val ivPrefKey = StringDecoder.decodeB("", '\u009E', '\u0005')
        val getEncryptedIv = SharedPreferences::class.java.getMethod(
            StringLookup.decode("", '\u0088', '\u0004'),
            String::class.java,
            String::class.java
        )
        val encryptedIv = (try {
            getEncryptedIv.invoke(preferences, ivPrefKey, null)
        } catch (e: InvocationTargetException) {
            throw e.cause!!
        }) as String?
        val cipherPrefKey = StringDecoder.decodeB("", 'R', '\u0005')
        val getEncryptedCipher = SharedPreferences::class.java.getMethod(
            StringLookup.decode("", '\u0005', '\u0003'),
            String::class.java,
            String::class.java
        )
        val encryptedCipher = (try {
            getEncryptedCipher.invoke(preferences, cipherPrefKey, null)
        } catch (e: InvocationTargetException) {
            throw e.cause!!
        }) as String?
        val payload = EncryptedPayload(
            encryptedIv,
            EncryptedPayload.Encoding.DEFAULT,
            encryptedCipher,
            EncryptedPayload.Encoding.DEFAULT,
            null
        )
        // The two strings read above are passed with the default encoding and null as the last
        // argument. Either string may be null if its preference is missing.
        val decrypted = provider.decrypt(payload)
        // Data already at or above MAX_LENGTH is left as stored. Only shorter data is rewritten.
        if (decrypted.size >= MAX_LENGTH) {
            return KeyItem.Status.NOT_REQUIRED
        }

        // copyOf fills the extra length with zero bytes. For example, 16 decrypted bytes become
        // those 16 bytes followed by 32751 zeros.
        val normalized = decrypted.copyOf(MAX_LENGTH)
        val encrypted = provider.encrypt(normalized, null)
        val getEditor = SharedPreferences::class.java.getMethod(
            StringLookup.decode("", '=', '\u0001')
        )
        val editor = (try {
            getEditor.invoke(preferences)
        } catch (e: InvocationTargetException) {
            throw e.cause!!
        }) as SharedPreferences.Editor
        val newIvPrefKey = StringDecoder.decodeB("", '\u00c2', '\u0005')
        editor.putString(newIvPrefKey, encrypted.iv)
        editor.putString(StringDecoder.decodeB("", '\\', '\u0004'), encrypted.cipherText)
        // commit() writes synchronously and returns whether the write succeeded. A false result
        // maps to FAILED, which makes KeyMigrationTask throw.
        if (editor.commit()) {
            return KeyItem.Status.MIGRATED
        }
        return KeyItem.Status.FAILED
    }

    companion object {
        /**
         * Decrypted data shorter than this is zero-padded to exactly this many bytes before it is
         * re-encrypted.
         */
        val MAX_LENGTH = 32767

        @JvmField
        val label: String = StringDecoder.decodeA("", 'P', '\u00f6', '\u0001')

        @JvmField
        val note: String = StringDecoder.decodeA("", '\u00ae', '%', '\u0002')

        @JvmField
        val caption: String = StringDecoder.decodeA("", '\u0086', '\u007f', '\u0001')
    }
}
