// Stand-in for the hotel's door lock modules (BLE devices that cannot be had here): plays each lock as a
// peripheral through Robolectric's Bluetooth shadows, and opens only for the key the backend stand-in issued.
package lock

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
import backend.Backend
import org.robolectric.Shadows.shadowOf
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** A lock module: advertised under [name] at [address], with the UART-like service the modules use. */
abstract class DoorLock(val moduleId: Int, val name: String, val address: String) {
    /** How many times the door opened, and refused a key. */
    var opened = 0
        private set
    var refused = 0
        private set

    protected val handler = Handler(Looper.getMainLooper())
    protected lateinit var gatt: BluetoothGatt
    protected lateinit var app: BluetoothGattCallback
    protected val tx = characteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
    private val rx = characteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE)

    /** Writes from the app to the lock. */
    protected abstract fun onWrite(value: ByteArray)

    /** Notifications on [c] were switched on by the app. */
    protected open fun onNotify(c: BluetoothGattCharacteristic) {}

    protected open fun services(): List<BluetoothGattService> =
        listOf(BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(rx); addCharacteristic(tx)
        })

    /** From now on scans with a matching name filter find this lock. */
    fun powerOn(context: Context) {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { onConnect(it) }
        val nameBytes = name.toByteArray()
        val record = ScanRecord.parseFromBytes(byteArrayOf(2, 1, 6, (nameBytes.size + 1).toByte(), 9) + nameBytes)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, record, -55, System.nanoTime()))
    }

    /** Sends [value] to the app as notifications of at most 20 bytes. */
    protected fun notify(c: BluetoothGattCharacteristic, value: ByteArray) {
        for (i in value.indices step 20) {
            val chunk = value.copyOfRange(i, minOf(i + 20, value.size))
            handler.post { c.value = chunk; app.onCharacteristicChanged(gatt, c, chunk) }
        }
    }

    /** Whether [key] is the one the backend stand-in issued for this lock; counts the outcome. */
    protected fun accepts(key: ByteArray): Boolean {
        val issued = backend().issuedKey(moduleId)
        val ok = issued != null && issued == String(key)
        if (ok) opened++ else refused++
        return ok
    }

    protected fun backend(): Backend = Backend.current() ?: error("The backend stand-in is not running")

    private fun onConnect(g: BluetoothGatt) {
        gatt = g
        val shadow = shadowOf(g)
        for (service in services()) {
            shadow.addDiscoverableService(service)
            for (c in service.characteristics)
                if (c.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) shadow.allowCharacteristicNotification(c)
        }
        app = shadow.gattCallback
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                handler.post { app.onConnectionStateChange(g, status, newState) }
            }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                handler.post { app.onServicesDiscovered(g, status) }
            }

            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
                handler.post { app.onDescriptorWrite(g, d, status) }
                if (d.value?.firstOrNull()?.toInt() != 0) onNotify(d.characteristic)
            }

            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                val value = c.value?.clone() ?: ByteArray(0)
                handler.post { app.onCharacteristicWrite(g, c, status) }
                if (c.uuid == RX) handler.post { onWrite(value) }
            }
        })
        handler.post { shadow.notifyConnection(address) }
    }

    companion object {
        val SERVICE: UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
        val RX: UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E")
        val TX: UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E")
        private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        fun characteristic(uuid: UUID, property: Int) = BluetoothGattCharacteristic(uuid, property,
            BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
            if (property == BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        }
    }
}

/**
 * An "OKC" lock (com.miviza.okmobilekeysdk), advertised under its MAC (another module's MAC plays a wrong door). It sends a nonce frame (nonce, 128-char
 * signature, CR LF) once notifications are on, takes the key the backend derived from it, and answers a feedback
 * frame "key:0x01..." (opened) or "key:0x00..." (refused); it also reports its battery level once.
 */
class OkcLock(moduleId: Int, mac: String, private val batteryLevel: Int = 37) : DoorLock(moduleId, mac, mac) {
    private val battery = characteristic(BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_NOTIFY)

    override fun services() = super.services() +
        BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(battery) }

    override fun onNotify(c: BluetoothGattCharacteristic) {
        if (c.uuid == TX) {
            val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
            notify(tx, frame(nonce))
        } else if (c.uuid == BATTERY_LEVEL) {
            notify(battery, byteArrayOf(batteryLevel.toByte()))
        }
    }

    override fun onWrite(value: ByteArray) {
        notify(tx, frame(if (accepts(value)) "key:0x010000OPEN" else "key:0x000000DENY"))
    }

    private fun frame(payload: String): ByteArray {
        val mac = Mac.getInstance("HmacSHA512")
        mac.init(SecretKeySpec(backend().moduleSecret(moduleId).toByteArray(), "HmacSHA512"))
        val signature = mac.doFinal(payload.toByteArray()).joinToString("") { "%02x".format(it) }
        return (payload + signature + "\r\n").toByteArray()
    }

    companion object {
        val BATTERY_SERVICE: UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
        val BATTERY_LEVEL: UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")
    }
}

/**
 * A lock of com.miviza.okmodule, advertised as "OKV2:" + its room (module) id in 8 hex digits. It answers the
 * key written to it with "OPEN", or "ERR:INVALID_KEY" when it is not the key the backend issued for the room
 * (another room's name plays a wrong door).
 */
class OkModuleLock(moduleId: Int, name: String = "OKV2:%08x".format(moduleId)) :
    DoorLock(moduleId, name, "0C:4B:00:00:%02X:%02X".format(moduleId shr 8 and 255, moduleId and 255)) {

    override fun onWrite(value: ByteArray) {
        notify(tx, (if (accepts(value)) "OPEN" else "ERR:INVALID_KEY").toByteArray())
    }
}

/**
 * The lock modules keep process-wide singletons (as on a phone); Robolectric runs many tests in one process, so
 * each test that opens doors starts them afresh with this.
 */
object LockModules {
    fun reset() {
        for ((cls, fields) in mapOf(
            "com.miviza.okmobilekeysdk.helper.BleHandler" to listOf("sSoleInstance", "connectedPeripheral", "callback", "data"),
            "com.miviza.okmobilekeysdk.ok_manager.OKMobileKeyManager" to listOf("instance"),
            "com.miviza.okmodule.helper.BluetoothHandler" to listOf("instance", "callBackConnection"),
            "com.miviza.okmodule.ok_manager.OKModuleManager" to listOf("instance"))) {
            for (f in fields) Class.forName(cls).getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        }
        val manager = com.miviza.sdk.OpenKeyManager.getInstance()
        for (f in listOf("mToken", "mBooking", "mCallBack"))
            manager.javaClass.getDeclaredField(f).apply { isAccessible = true }.set(manager, null)
    }
}
