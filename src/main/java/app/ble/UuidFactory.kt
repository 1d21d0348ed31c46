package app.ble

import java.util.UUID

/** Puts the page number in the 16-bit short-UUID field (bits 32-47) of a base UUID. */
object UuidFactory {
    fun serviceUuid(base: UUID, page: Int): UUID = withPage(base, page)
    fun characteristicUuid(base: UUID, page: Int): UUID = withPage(base, page)

    private fun withPage(base: UUID, page: Int) =
        UUID(base.mostSignificantBits + (page.toLong() shl 32), base.leastSignificantBits)
}
