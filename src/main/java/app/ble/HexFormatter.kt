/*
 * Formats an int as unpadded lowercase hex; -1 gives ffffffff.
 */
package app.ble

object HexFormatter {
    fun format(value: Int): String = Integer.toHexString(value)
}
