package app.ble

/** How to connect to a reader. */
class ReaderConnectionParams(
    private val autoConnect: Boolean,
    private val negotiateMtu: Boolean,
    private val transportFlags: Int,
    private val physicalFlags: Int
) {
    fun autoConnect(): Boolean = autoConnect
    fun shouldNegotiateMtu(): Boolean = negotiateMtu
    fun transportFlags(): Int = transportFlags
    fun physicalFlags(): Int = physicalFlags

    /** The scan settings a connection session was created with (ScanOptions.build()). */
    class Settings
}
