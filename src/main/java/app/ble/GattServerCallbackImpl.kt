/*
 * Turns Android GATT server callbacks into calls on a BleGattServer. Connection, MTU, write and
 * notification-sent events are forwarded, and a write that needs a response is answered with
 * success before it is forwarded. bindServer must be called with the opened server before any
 * response can go out.
 */
package app.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile

/** Hands the GATT server's events to the BleGattServer and answers the requests that want a response. */
class GattServerCallbackImpl(
    targetType: ScanTarget,
    private val logicHandler: BleGattServer,
    private val onServiceAdded: (Int, BluetoothGattService) -> Unit
) : BluetoothGattServerCallback() {
    /**
     * Null until bindServer is called; while it is null, respond sends nothing.
     */
    private var server: BluetoothGattServer? = null

    fun bindServer(server: BluetoothGattServer) {
        this.server = server
    }

    override fun onServiceAdded(status: Int, service: BluetoothGattService) {
        onServiceAdded.invoke(status, service)
    }

    /**
     * Only the connected and disconnected states are forwarded; connecting and disconnecting are
     * dropped, and status is not checked.
     */
    override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> logicHandler.onConnect(device)
            BluetoothProfile.STATE_DISCONNECTED -> logicHandler.onDisconnect(device)
        }
    }

    override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
        logicHandler.onMtuChanged(device, mtu)
    }

    override fun onDescriptorWriteRequest(
        device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor,
        preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray
    ) {
        // The response echoes the written offset and value with GATT_SUCCESS before the write is
        // handled.
        if (responseNeeded) respond(device, requestId, offset, value)
        // Only a value equal to DISABLE_NOTIFICATION_VALUE counts as unsubscribing; any other
        // value, enable included, goes to onDescriptorWrite.
        if (value.contentEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
            logicHandler.onUnsubscribe(device)
        } else {
            logicHandler.onDescriptorWrite(device, descriptor)
        }
    }

    override fun onCharacteristicWriteRequest(
        device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic,
        preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray
    ) {
        // Prepared writes and offsets are not assembled here; each request's value is passed on as
        // it arrived.
        if (responseNeeded) respond(device, requestId, offset, value)
        logicHandler.onCharacteristicWrite(device, value)
    }

    /**
     * Status is not checked: every sent notification, failed or not, asks the handler to send that
     * device's pending data.
     */
    override fun onNotificationSent(device: BluetoothDevice, status: Int) {
        logicHandler.sendPendingData(device)
    }

    private fun respond(device: BluetoothDevice, requestId: Int, offset: Int, value: ByteArray) {
        server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
    }
}
