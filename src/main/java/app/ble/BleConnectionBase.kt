/*
 * Base of a reader GATT client connection. Subclasses supply connecting, MTU requests, connection
 * priority and status reporting, and reach the stored context, connection parameters and listener
 * through protected accessors. The scan target, device map and settings passed to the constructor
 * are not kept.
 */
package app.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.api.ble.util.UuidPair

/** The phone as a GATT client of a reader. */
abstract class BleConnectionBase(
    private val context: Context,
    scanTarget: ScanTarget,
    devices: Map<Int, UuidPair>,
    private val listener: ScanListener,
    private val params: ReaderConnectionParams,
    settings: ReaderConnectionParams.Settings
) {
    /**
     * Starts CLOSED; the private setter means only updateSessionState changes it, whether called
     * from this class or from a subclass.
     */
    protected var sessionState: SessionState = SessionState.CLOSED
        private set

    abstract fun notifyStatus(status: Int)
    abstract fun connect(device: BluetoothDevice, callback: GattCallback): BluetoothGatt?
    abstract fun requestMtu(gatt: BluetoothGatt): Boolean
    abstract fun applyConnectionPriority(gatt: BluetoothGatt, priority: Int)

    protected fun appContext(): Context = context.applicationContext
    protected fun connectionOptions(): ReaderConnectionParams = params
    protected fun statusListener(): ScanListener? = listener
    protected fun updateSessionState(state: SessionState) {
        sessionState = state
    }
}
