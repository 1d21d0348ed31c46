package app.ble

/** One reader's exchange: takes the written command bytes, gives the reply in notification-sized parts. */
interface DeviceConnection {
    fun accepts(info: DeviceInfo): Boolean
    fun setMtu(mtu: Int)
    fun clearBuffer()
    fun appendData(data: ByteArray)
    fun hasPendingData(): Boolean
    fun nextData(): ByteArray
    fun release()
}
