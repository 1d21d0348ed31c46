/*
 * Opens GATT links, negotiates MTU and sets connection priority for the reader connection defined
 * in BleConnectionBase, by overriding its hooks. Before issuing an MTU or priority request, it
 * records the matching SessionState through updateSessionState. Status changes go straight to the
 * optional status listener.
 */
package app.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.content.Context

import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.api.ble.util.GattErrors
import com.assaabloy.mobilekeys.api.ble.util.UuidPair

import org.slf4j.Logger
import org.slf4j.LoggerFactory

open class GattConnection(
    context: Context,
    scanTarget: ScanTarget,
    devices: Map<Int, UuidPair>,
    listener: ScanListener,
    params: ReaderConnectionParams,
    settings: ReaderConnectionParams.Settings
) : BleConnectionBase(context, scanTarget, devices, listener, params, settings) {
    private val logger: Logger = LoggerFactory.getLogger(GattConnection::class.java)

    /**
     * Does nothing when no status listener is set.
     */
    override fun notifyStatus(status: Int) {
        statusListener()?.onStatusChanged(status)
    }


    override fun connect(device: BluetoothDevice, callback: GattCallback): BluetoothGatt? {
        return device.connectGatt(
            appContext(),
            connectionOptions().autoConnect(),
            callback as BluetoothGattCallback
        )
    }

    /**
     * Returns false, and leaves the session state untouched, when negotiation is disabled.
     * Otherwise it returns whether Android accepted the request; the new MTU arrives later in
     * onMtuChanged.
     */
    override fun requestMtu(gatt: BluetoothGatt): Boolean {
        if (!connectionOptions().shouldNegotiateMtu()) {
            return false
        }

        updateSessionState(SessionState.REQUESTING_MTU_UPDATE)
        // 517 is the largest ATT MTU a client can request.
        return gatt.requestMtu(517)
    }

    override fun applyConnectionPriority(gatt: BluetoothGatt, priority: Int) {
        // -1 leaves the connection priority unchanged
        if (priority == -1) {
            return
        }
        GattErrors.connectionPriorityToString(priority)
        // The state is set before the request, so it changes even if Android rejects the call.
        updateSessionState(SessionState.REQUEST_CONNECTION_PRIORITY)
        gatt.requestConnectionPriority(priority)
    }
}
