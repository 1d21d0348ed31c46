/*
 * A GattConnection that opens the link with Android's five-argument connectGatt. Alongside
 * auto-connect it passes the transport and PHY flags taken from the connection options.
 */
package app.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.content.Context

import com.assaabloy.mobilekeys.api.ble.util.UuidPair

class FlaggedGattConnection(
    context: Context,
    scanTarget: ScanTarget,
    devices: Map<Int, UuidPair>,
    listener: ScanListener,
    params: ReaderConnectionParams,
    settings: ReaderConnectionParams.Settings
) : GattConnection(context, scanTarget, devices, listener, params, settings) {

    /**
     * The callback must be a BluetoothGattCallback, or the cast throws ClassCastException. The
     * nullable result of connectGatt is returned unchanged.
     */
    override fun connect(device: BluetoothDevice, callback: GattCallback): BluetoothGatt? {
        return device.connectGatt(
            appContext(),
            connectionOptions().autoConnect(),
            callback as BluetoothGattCallback,
            connectionOptions().transportFlags(),
            connectionOptions().physicalFlags()
        )
    }
}
