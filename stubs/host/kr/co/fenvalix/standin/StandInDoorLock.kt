// Stand-in for a door lock (a BLE device), played through Robolectric's Bluetooth shadows.
package kr.co.fenvalix.standin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.UUID
import org.robolectric.Shadows.shadowOf

/**
 * Advertises as "CHDL" + serial with the 0x4C 00 02 15 record
 * BaseScanner parses, accepts the GATT connection on service ...ca01 (notify ...ca02, write
 * ...ca03) and answers: on notifications on it sends "N" + nonce; a write of "A" + proof that
 * matches its key code (ShadowDoorLockApi.proof) opens it ("R" 0x53 0x4F ...), any other gets
 * "R" 0x4D (mismatch).
 */
class StandInDoorLock(val serial: String, private val code: String, val address: String, private val rssi: Int = -55) {
    var opened = 0
        private set
    private val main = Handler(Looper.getMainLooper())
    private var nonce = ByteArray(0)

    fun powerOn(context: Context) {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName("CHDL$serial")
        shadowOf(device).setGattConnectionInterceptor { gatt -> onConnectGatt(gatt) }
        val record = ScanRecord.parseFromBytes(advertisement())
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, record, rssi, System.nanoTime()))
    }

    private fun advertisement(): ByteArray {
        val name = "CHDL$serial".toByteArray()
        val uuid = uuid("ca01")
        return ByteBuffer.allocate(3 + 2 + name.size + 27)
            .put(byteArrayOf(2, 0x01, 0x06))
            .put((name.size + 1).toByte()).put(0x09).put(name)
            .put(byteArrayOf(0x1A, 0xFF.toByte(), 0x4C, 0x00, 0x02, 0x15))
            .putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits)
            .putShort(1).putShort(1).put((-59).toByte())
            .array()
    }

    private fun onConnectGatt(gatt: BluetoothGatt) {
        val tx = BluetoothGattCharacteristic(uuid("ca02"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        tx.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        val rx = BluetoothGattCharacteristic(uuid("ca03"),
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE)
        val service = BluetoothGattService(uuid("ca01"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(tx)
        service.addCharacteristic(rx)

        val shadow = shadowOf(gatt)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(tx)
        val app = shadow.gattCallback
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) {
                main.post { app.onConnectionStateChange(g, status, state) }
            }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                main.post { app.onServicesDiscovered(g, status) }
            }

            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
                main.post {
                    app.onDescriptorWrite(g, d, status)
                    nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
                    notify(app, g, tx, byteArrayOf('N'.code.toByte()) + nonce)
                }
            }

            @Suppress("DEPRECATION")
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                val written = c.value.copyOf()
                main.post {
                    app.onCharacteristicWrite(g, c, status)
                    if (written.isNotEmpty() && written[0] == 'A'.code.toByte()) notify(app, g, tx, answer(written))
                }
            }
        })
        main.post { shadow.notifyConnection(address) }
    }

    private fun answer(written: ByteArray): ByteArray {
        val match = written.copyOfRange(1, written.size).contentEquals(ShadowDoorLockApi.proof(code, serial, nonce))
        if (match) opened++
        // result, door, lock type, version 1.05, battery, rtc status, rtc seconds
        return ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
            .put('R'.code.toByte()).put((if (match) 0x53 else 0x4D).toByte()).put((if (match) 0x4F else 0).toByte())
            .put(1).put(1).put(5).put(BATTERY.toByte()).put(0).putInt((System.currentTimeMillis() / 1000).toInt())
            .array()
    }

    @Suppress("DEPRECATION")
    private fun notify(app: BluetoothGattCallback, gatt: BluetoothGatt, tx: BluetoothGattCharacteristic, bytes: ByteArray) {
        tx.value = bytes
        app.onCharacteristicChanged(gatt, tx, bytes)
    }

    companion object {
        const val BATTERY = 87
        private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private fun uuid(part: String) = UUID.fromString("6e40$part-b5a3-f393-e0a9-e50e24dcca9e")
    }
}
