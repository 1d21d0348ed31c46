/*
 * Runs a BLE GATT server that serves one central device at a time, takes byte commands written to
 * a characteristic, sends replies back as notifications and reports each session state to the
 * registry. start opens the server and registers one primary service per profile page, blocking on
 * a semaphore until each add is confirmed. The GATT callbacks call onConnect, onDescriptorWrite,
 * onCharacteristicWrite and the other handlers, and each handler except onConnect first checks
 * that the caller is the device stored in connectedDevice. Written data goes into the device's
 * DeviceConnection, and transmitNext then sends pending data one chunk per call, which can only
 * reach a subscribed device.
 */
package app.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.content.Context
import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.common.tools.HexUtils
import java.util.UUID
import java.util.concurrent.Semaphore
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class BleGattServer(
    target: ScanTarget,
    context: Context,
    registry: SessionRegistry,
    profile: GattProfile
) : BleServerBase(target, context, registry, profile) {

    private val logger: Logger = LoggerFactory.getLogger(BleGattServer::class.java)

    private var gattServer: BluetoothGattServer? = null
    private var serverCallback: GattServerCallbackImpl? = null

    private var connectedDevice: ConnectedDevice? = null
    private var serviceUuid: UUID? = null
    private var characteristicUuid: UUID? = null
    /**
     * Starts as CLOSED; setState changes it, and onDisconnected receives its value when a device
     * leaves.
     */
    private var state: SessionState = SessionState.CLOSED

    /**
     * Every state change goes through here so that the registry is told of each transition as soon
     * as it happens.
     */
    private fun setState(newState: SessionState) {
        state = newState
        registry.onStateChanged(newState)
    }

    /**
     * Replaces the stored record with a copy that carries the BluetoothDevice from the latest
     * callback, keeping the same info and connection.
     */
    private fun bindConnectedDevice(
        connected: ConnectedDevice,
        device: BluetoothDevice
    ) {
        connectedDevice = connected.copy(device = device)
    }

    // Returns the connected device if the request comes from it; otherwise calls onFail.
    // The messages are built but not logged.
    private inline fun requireConnectedDevice(
        operation: String,
        device: BluetoothDevice,
        onFail: () -> Nothing
    ): ConnectedDevice {
        // Reading the field into a local lets the null check narrow the type for the address
        // comparison below.
        val connected = connectedDevice
        if (connected == null) {
            "$operation${StringDecoder.decode("", 'g', '\u00d8', '\u0001')}"
            // onFail returns Nothing, so it must leave the caller; the handlers pass { return },
            // which returns from the handler itself because this function is inline.
            onFail()
        }

        // Devices are matched by address rather than by object, so a request from any other device
        // is dropped.
        if (device.address != connected.device.address) {
            "${StringDecoder.decode("", '\u00fd', '\u001f', '\u0001')}${device.address}${StringDecoder.decode("", '\u001c', '\u0088', '\u0002')}${connected.device.address}"
            onFail()
        }

        return connected
    }

    /**
     * If data is pending, one chunk is sent and the state is TRANSMIT; each later call to
     * sendPendingData sends the next chunk, until nothing is left and the state becomes RECEIVE.
     */
    private fun transmitNext(connection: DeviceConnection, address: String) {
        if (connection.hasPendingData()) {
            setState(SessionState.TRANSMIT)
            val next = connection.nextData()
            sendNotification(address, next)
        } else {
            setState(SessionState.RECEIVE)
        }
    }

    /**
     * Returns false without sending when there is no server, no connected device, a different
     * address, or no subscription yet.
     */
    override fun sendNotification(address: String, data: ByteArray): Boolean {
        val server = gattServer ?: return false
        val connected = connectedDevice ?: return false

        if (connected.info.address() != address || !connected.info.isSubscribed()) {
            return false
        }

        // serviceUuid and characteristicUuid are only set in onDescriptorWrite, which also marks
        // the device as subscribed, so the check above comes first.
        val characteristic = server
            .getService(serviceUuid)
            .getCharacteristic(characteristicUuid)
        characteristic.setValue(data)
        // Passing false sends a notification, which the client does not acknowledge, rather than
        // an indication.
        return server.notifyCharacteristicChanged(connected.device, characteristic, false)
    }

    /**
     * onDisconnect below sets the state to DISCONNECTED right after TIMEOUT, and it also reports
     * to the registry and releases the connection.
     */
    override fun disconnect(reset: Boolean) {
        val server = gattServer
        if (server != null && connectedDevice != null) {
            "${StringDecoder.decode("", '2', '\u00a8', '\u0000')}${connectedDevice!!.device.address}"
            server.cancelConnection(connectedDevice!!.device)
            setState(SessionState.TIMEOUT)
            onDisconnect(connectedDevice!!.device)
            connectedDevice = null
        }
        // resetSession runs whenever reset is true, even when no device was connected.
        if (reset) resetSession()
    }

    /**
     * Returns true even when no server is open, so repeated calls are harmless.
     */
    override fun close(): Boolean {
        val server = gattServer ?: return true

        "${StringDecoder.decode("", '\u00f0', 'm', '\u0001')}${HexFormatter.format(server.hashCode())}"
        // The connected device is reported as disconnected before the server closes, while its
        // record still exists.
        connectedDevice?.let { onDisconnect(it.device) }
        server.close()

        // Clearing these lets start open a fresh server and makes sendNotification return false
        // until then.
        gattServer = null
        serverCallback = null
        serviceUuid = null
        characteristicUuid = null

        registry.onClosed()
        return true
    }

    private data class ConnectedDevice(
        val info: DeviceInfo,
        val device: BluetoothDevice,
        val connection: DeviceConnection
    )

    /**
     * The connection is accepted at the GATT level first; if the device is turned away,
     * cancelConnection undoes it.
     */
    fun onConnect(device: BluetoothDevice) {
        val server = gattServer ?: return

        server.connect(device, false)

        val reject: (String) -> Unit = { reason ->
            logger.warn(reason)
            server.cancelConnection(device)
        }

        /**
         * Only one device may be connected, so a second one is rejected and the first is kept.
         */
        val conn = connectedDevice
        if (conn != null) {
            reject("${StringDecoder.decode("", '\u00ef', '\u0003')}${conn.device.address}${StringDecoder.decode("", '\u009c', '\u0005')}${device.address}")
            return
        }
        "${StringDecoder.decode("", '\u00fb', '\u0001')}${device.address}"

        val deviceInfo = DeviceInfo(device.address, device.name)

        /**
         * The device is admitted only if the registry has a connection for it and that connection
         * accepts its info.
         */
        val connection = registry.findConnection(deviceInfo)
        if (connection != null && connection.accepts(deviceInfo)) {
            connectedDevice = ConnectedDevice(deviceInfo, device, connection)
            setState(SessionState.CONNECTED)
        } else {
            reject("${StringDecoder.decode("", '\u0085', '\u0001')}${deviceInfo.address()}")
        }
    }

    fun onDisconnect(device: BluetoothDevice) {
        // Disconnect events from any device other than the stored one are ignored.
        val connected = requireConnectedDevice(StringDecoder.decode("", '\u0080', '\u0001'), device) { return }
        registry.onDisconnected(connected.info, state)
        connected.connection.release()
        setState(SessionState.DISCONNECTED)
        connectedDevice = null
    }

    fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
        val connected = requireConnectedDevice(StringDecoder.decode("", '\u0088', '\u0001'), device) { return }
        bindConnectedDevice(connected, device)
        connected.connection.setMtu(mtu)
    }

    /**
     * Any descriptor write counts as a subscription; the written value is not checked, and the
     * UUIDs that sendNotification uses are taken from the descriptor's characteristic.
     */
    fun onDescriptorWrite(device: BluetoothDevice, descriptor: BluetoothGattDescriptor) {
        val connected = requireConnectedDevice(StringDecoder.decode("", 'O', '\u0004'), device) { return }

        connected.info.setSubscribed(true)
        characteristicUuid = descriptor.characteristic.uuid
        serviceUuid = descriptor.characteristic.service.uuid

        setState(SessionState.SUBSCRIBED)
        bindConnectedDevice(connected, device)
    }

    /**
     * Clearing the flag makes sendNotification return false until the device subscribes again.
     */
    fun onUnsubscribe(device: BluetoothDevice) {
        val connected = requireConnectedDevice(StringDecoder.decode("", '\u008b', '\u0005'), device) { return }

        connected.info.setSubscribed(false)

        bindConnectedDevice(connected, device)
        setState(SessionState.UNSUBSCRIBED)
    }

    fun sendPendingData(device: BluetoothDevice) {
        val connected = requireConnectedDevice(StringDecoder.decode("", 'v', '\u0001'), device) { return }
        bindConnectedDevice(connected, device)
        val connection = connected.connection

        transmitNext(connection, device.address)
    }

    /**
     * Each write clears the connection's buffer before the new command is added, and transmitNext
     * then starts sending any reply right away.
     */
    fun onCharacteristicWrite(device: BluetoothDevice, command: ByteArray) {
        val connected = requireConnectedDevice(StringDecoder.decode("", '=', '\u0000'), device) { return }
        val connection = connected.connection

        connection.clearBuffer()
        bindConnectedDevice(connected, device)

        "${StringDecoder.decode("", '\u00dc', '\u0002')}${HexUtils.toHex(command)}${StringDecoder.decode("", '\u00bd', '\u0004')}${device.address}"

        connection.appendData(command)
        transmitNext(connection, device.address)
    }

    /**
     * The semaphore starts at zero, so after each successful addService the loop blocks until
     * onServiceAdded releases it and sets added from the status.
     */
    override fun start(): Boolean {
        val semaphore = Semaphore(0)
        var added = true

        val callback = GattServerCallbackImpl(
            targetType = target,
            logicHandler = this,
            onServiceAdded = { status, service ->
                added = status == BluetoothGatt.GATT_SUCCESS
                semaphore.release()
            }
        )
        serverCallback = callback

        val server = bluetoothManager.openGattServer(context, callback)
            ?: return false

        gattServer = server

        "${StringDecoder.decode("", '\u00a7', '\u0003')}${HexFormatter.format(server.hashCode())}"

        // With three pages, three services are added in turn; if the second fails, close runs and
        // start returns false before the third.
        for (i in profile.pages) {
            val uuidService = UuidFactory.serviceUuid(profile.serviceBase, i.toInt())
            val uuidCharacteristic =
                UuidFactory.characteristicUuid(profile.characteristicBase, i.toInt())
            val uuidDescriptor = UUID.fromString(profile.descriptorUuid)

            "${StringDecoder.decode("", '\u00e4', '\u0005')}$uuidService" +
                    "${StringDecoder.decode("", '\u009d', '\u00d0', '\u0000')}$uuidCharacteristic" +
                    "${StringDecoder.decode("", 'L', '\u0003')}$uuidDescriptor"

            // The same server is bound to the callback again on every pass through the loop.
            callback.bindServer(server)

            val descriptor = BluetoothGattDescriptor(
                uuidDescriptor,
                BluetoothGattDescriptor.PERMISSION_WRITE or BluetoothGattDescriptor.PERMISSION_READ
            )
            // The descriptor starts out with the notification-enable value.
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE

            val characteristic = BluetoothGattCharacteristic(
                uuidCharacteristic,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
            )
            characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            characteristic.addDescriptor(descriptor)

            val service = BluetoothGattService(
                uuidService,
                BluetoothGattService.SERVICE_TYPE_PRIMARY
            )
            service.addCharacteristic(characteristic)

            // When addService returns false, no callback will come, so the loop does not wait and
            // marks the start as failed.
            if (server.addService(service)) semaphore.acquire() else added = false
            if (!added) {
                close()
                return false
            }
        }

        registry.onStarted()
        return true
    }
}
