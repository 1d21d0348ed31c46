package app.ble

import com.assaabloy.mobilekeys.api.ble.SessionState

/** The session registry a BleGattServer reports to and takes device connections from. */
interface SessionRegistry {
    fun onStarted()
    fun onStateChanged(state: SessionState)
    fun findConnection(info: DeviceInfo): DeviceConnection?
    fun onDisconnected(info: DeviceInfo, state: SessionState)
    fun onClosed()
}
