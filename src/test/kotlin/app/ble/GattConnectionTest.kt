/*
 * Tests GattConnection's connect, MTU request, connection priority and status forwarding against
 * Robolectric's BluetoothGatt shadow. The Callback fake records the connection-state and MTU
 * callbacks it receives. The params helper switches MTU negotiation on or off, and the connection
 * helper builds a connection with no devices and default settings. FlaggedGattConnection is
 * checked only for passing the caller's callback straight to the GATT object.
 */
package app.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GattConnectionTest {
    private val context = RuntimeEnvironment.getApplication()
    private val reader = context.getSystemService(BluetoothManager::class.java).adapter.getRemoteDevice("00:11:22:33:44:55")
    private val statuses = mutableListOf<Int>()
    private val listener = object : ScanListener {
        override fun onStatusChanged(status: Int) { statuses.add(status) }
    }

    /**
     * Has to be a BluetoothGattCallback for the platform and a GattCallback for connect.
     */
    private class Callback : BluetoothGattCallback(), GattCallback {
        val seen = mutableListOf<String>()
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) { seen.add("state $newState") }
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) { seen.add("mtu $mtu") }
    }

    /**
     * The second argument turns MTU negotiation on or off, and the last two fix LE transport and
     * the 1M PHY.
     */
    private fun params(negotiateMtu: Boolean) =
        ReaderConnectionParams(false, negotiateMtu, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK)

    private fun connection(negotiateMtu: Boolean) =
        GattConnection(context, object : ScanTarget {}, emptyMap(), listener, params(negotiateMtu), ReaderConnectionParams.Settings())

    @Test
    fun connectsNegotiatesMtuAndSetsPriority() {
        val connection = connection(true)
        val callback = Callback()
        val gatt = connection.connect(reader, callback)!!
        shadowOf(gatt).notifyConnection(reader.address)
        // With negotiation on, requestMtu returns true and the callback sees an MTU of 517.
        assertTrue(connection.requestMtu(gatt))
        assertEquals(listOf("state ${BluetoothProfile.STATE_CONNECTED}", "mtu 517"), callback.seen)

        val before = shadowOf(gatt).connectionPriority
        connection.applyConnectionPriority(gatt, -1) // leaves it as it is
        assertEquals(before, shadowOf(gatt).connectionPriority)
        connection.applyConnectionPriority(gatt, BluetoothGatt.CONNECTION_PRIORITY_HIGH)
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_HIGH, shadowOf(gatt).connectionPriority)

        // notifyStatus passes the status to the listener unchanged.
        connection.notifyStatus(7)
        assertEquals(listOf(7), statuses)
    }

    @Test
    fun mtuIsLeftAloneUnlessAskedForAndFlaggedConnectionConnects() {
        val callback = Callback()
        val gatt = connection(false).connect(reader, callback)!!
        // With negotiation off, requestMtu returns false and produces no MTU callback. Because
        // connect was never followed by notifyConnection, seen stays empty.
        assertFalse(connection(false).requestMtu(gatt))
        assertEquals(emptyList<String>(), callback.seen)

        val flagged = FlaggedGattConnection(
            context, object : ScanTarget {}, emptyMap(), listener, params(true), ReaderConnectionParams.Settings()
        )
        // The callback reaches the GATT object unwrapped.
        assertSame(callback, shadowOf(flagged.connect(reader, callback)!!).gattCallback)
    }
}
