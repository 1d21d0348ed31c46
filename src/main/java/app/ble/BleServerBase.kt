package app.ble

import android.bluetooth.BluetoothManager
import android.content.Context

/** The phone as a GATT server for a reader. */
abstract class BleServerBase(
    protected val target: ScanTarget,
    protected val context: Context,
    protected val registry: SessionRegistry,
    protected val profile: GattProfile
) {
    protected val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

    abstract fun start(): Boolean
    abstract fun sendNotification(address: String, data: ByteArray): Boolean
    abstract fun disconnect(reset: Boolean)
    abstract fun close(): Boolean

    /** Nothing is kept per session at this level. */
    protected open fun resetSession() {}
}
