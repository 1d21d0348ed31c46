/*
 * A device's address and a subscribed flag that starts false; the name is not kept.
 */
package app.ble

class DeviceInfo(private val address: String, name: String?) {
    private var subscribed = false

    fun address(): String = address
    fun isSubscribed(): Boolean = subscribed
    fun setSubscribed(subscribed: Boolean) {
        this.subscribed = subscribed
    }
}
