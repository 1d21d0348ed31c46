// Stand-in for the phone's Bluetooth stack behind a GATT server under Robolectric: reports each added service to the
// server's callback (onServiceAdded) and sends notifications (onNotificationSent, posted as on a phone), keeping what
// was sent. Robolectric's own shadow does neither.
package shadows

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothStatusCodes
import android.os.Build
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowBluetoothGattServer

@Implements(BluetoothGattServer::class)
class ShadowPhoneGattServer : ShadowBluetoothGattServer() {
    @RealObject
    lateinit var server: BluetoothGattServer
    val notified = mutableListOf<ByteArray>()

    @Implementation
    override fun addService(service: BluetoothGattService): Boolean {
        latest = this
        val status = serviceStatus ?: return false
        super.addService(service)
        gattServerCallback.onServiceAdded(status, service)
        return true
    }

    @Implementation(minSdk = Build.VERSION_CODES.TIRAMISU)
    fun notifyCharacteristicChanged(
        device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, confirm: Boolean, value: ByteArray
    ): Int {
        notified.add(value.clone())
        Handler(Looper.getMainLooper()).post { gattServerCallback.onNotificationSent(device, BluetoothGatt.GATT_SUCCESS) }
        return BluetoothStatusCodes.SUCCESS
    }

    companion object {
        /** The server that last had a service added. */
        var latest: ShadowPhoneGattServer? = null
        /** The status each added service is reported with; null makes addService refuse it (no callback). */
        var serviceStatus: Int? = BluetoothGatt.GATT_SUCCESS

        @Resetter
        @JvmStatic
        fun reset() {
            latest = null
            serviceStatus = BluetoothGatt.GATT_SUCCESS
        }
    }
}
