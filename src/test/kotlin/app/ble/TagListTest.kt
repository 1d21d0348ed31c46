/*
 * Tests TagList encoding and parsing. Encoding writes each tag as code, length and data, in
 * insertion order, duplicates included. Parsing drops unknown codes and find returns the first
 * match. Truncated input raises SeosException, and unknown codes passed to TagType.fromCode throw.
 */
package app.ble

import app.ble.TagList.TagType
import com.assaabloy.seos.access.internal.util.HexUtils
import com.assaabloy.seos.access.util.SeosException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TagListTest {
    @Test
    fun encodesParsesAndFindsTags() {
        // 200 bytes is too long for a one-byte length, so this tag is written with the two-byte
        // length form.
        val long = ByteArray(200) { it.toByte() }
        val list = TagList(Tag.of(TagType.CRYPTOGRAM, byteArrayOf(1, 2)), Tag.ofEmpty(TagType.MAC))
        list.add(Tag.of(TagType.STATUS_WORD, long))
        list.add(Tag.of(TagType.CRYPTOGRAM, byteArrayOf(9)))

        val bytes = list.toBytes()
        // The list encodes as CRYPTOGRAM 85 02 01 02, then the empty MAC 8E 00, then STATUS_WORD
        // 99 81 C8, where 81 marks one length byte to follow and C8 is 200.
        assertEquals("850201028E00" + "9981C8", HexUtils.toHex(bytes.copyOf(9)))
        // The tag's length counts its whole encoding: 1 code byte, 2 length bytes and 200 data
        // bytes make 203.
        assertEquals(203, Tag.of(TagType.STATUS_WORD, long).length)
        // Only the MAC entry is left out; the order and the second CRYPTOGRAM stay.
        assertArrayEquals(HexUtils.toBytes("85 02 01 02 99 81 C8") + long + HexUtils.toBytes("85 01 09"), list.toBytesWithoutMac())

        // an unknown tag (0x5A) is dropped, the rest still read; the first of duplicates is found
        val parsed = TagList.fromBytes(HexUtils.toBytes("5A 01 FF") + bytes)
        // Encoding again gives the original bytes, so the unknown 5A entry was skipped and
        // everything after it was read.
        assertArrayEquals(bytes, parsed.toBytes())
        assertArrayEquals(byteArrayOf(1, 2), parsed.find(TagType.CRYPTOGRAM).data)
        assertArrayEquals(long, parsed.find(TagType.STATUS_WORD).data)
        assertNull(parsed.find(TagType.ALGORITHM_INFO))
        // Empty input gives an empty list, not an error.
        assertEquals("{}", TagList.fromBytes(ByteArray(0)).toString())
    }

    @Test
    fun truncatedInputFailsWithItsHex() {
        // The length byte claims 5 bytes but only 2 follow. The exception message ends with the
        // whole input in hex.
        val e = assertThrows(SeosException::class.java) { TagList.fromBytes(HexUtils.toBytes("85 05 01 02")) }
        assertEquals(true, e.message!!.endsWith("85050102"))
        // fromCode throws on an unknown code, whereas fromBytes skips it.
        assertThrows(EnumConstantNotPresentException::class.java) { TagType.fromCode(0x5A) }
    }
}
