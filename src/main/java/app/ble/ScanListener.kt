package app.ble

/** Told of a reader connection's status changes. */
interface ScanListener {
    fun onStatusChanged(status: Int)
}
