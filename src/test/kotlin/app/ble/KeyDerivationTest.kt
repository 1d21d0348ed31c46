/*
 * Checks KeyDerivation.derive against precomputed AES-CMAC results for a fixed key and
 * diversifier.
 */
package app.ble

import com.assaabloy.seos.access.crypto.SymmetricKeyPair
import com.assaabloy.seos.access.internal.util.HexUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyDerivationTest {
    @Test
    fun derivesBothPartsByCmacInCounterMode() {
        // expected values computed apart from this code (AES-CMAC of Python's cryptography package)
        val key = HexUtils.toBytes("2b7e151628aed2a6abf7158809cf4f3c")
        // part1 is 8 bytes and begins with the short's two bytes, big-endian (12 34); part2 is 16
        // bytes.
        val keys = KeyDerivation.derive(SymmetricKeyPair(ByteArray(16), key), 0x1234.toShort())
        assertEquals("123423B2237A7DFA", HexUtils.toHex(keys.part1))
        assertEquals("CDD4E4CA367AD972FBA7BA3314B2A733", HexUtils.toHex(keys.part2))
    }
}
