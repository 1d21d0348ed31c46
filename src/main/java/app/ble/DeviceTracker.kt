package app.ble

/** Tells whether this app build on this device has still to send its session event. */
class DeviceTracker(appInfo: String, deviceId: String?) {
    private var sent = false

    fun shouldSend(rssi: Int): Boolean {
        if (sent) return false
        sent = true
        return true
    }
}
