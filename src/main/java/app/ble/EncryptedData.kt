/*
 * Holds the ciphertext, IV and alias, and passes both arrays through ArrayUtils.copy on the way in
 * and on the way out.
 */
package app.ble

import com.assaabloy.seos.access.internal.util.ArrayUtils

class EncryptedData(data: ByteArray, iv: ByteArray, private val alias: String) {
    private val data = ArrayUtils.copy(data)
    private val iv = ArrayUtils.copy(iv)

    fun data(): ByteArray = ArrayUtils.copy(data)
    fun iv(): ByteArray = ArrayUtils.copy(iv)
    fun alias(): String = alias
}
