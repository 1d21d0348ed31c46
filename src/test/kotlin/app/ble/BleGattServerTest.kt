/*
 * Exercises BleGattServer under Robolectric, with ShadowPhoneGattServer acting as the phone's GATT
 * stack and exposing the callback, the notifications sent, the responses and the cancelled
 * connections. Each test builds a server from the shared profile, starts it and then drives the
 * stack's callbacks by hand. The server reaches the reader side through the registry, which hands
 * out the single EchoConnection only for the reader's address. Every registry callback appends to
 * events, so the assertions check both what the server did and the order of the session states it
 * reported.
 */
package app.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.os.Looper
import com.assaabloy.mobilekeys.api.ble.SessionState
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import shadows.ShadowPhoneGattServer
import java.util.UUID

/**
 * The shadow replaces the platform GATT server for every test here, and
 * ShadowPhoneGattServer.latest is the instance the most recent start() opened.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPhoneGattServer::class])
class BleGattServerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val adapter = context.getSystemService(BluetoothManager::class.java).adapter
    private val reader = adapter.getRemoteDevice("00:11:22:33:44:55")
    private val cccd = "00002902-0000-1000-8000-00805f9b34fb"
    private val profile = GattProfile(
        byteArrayOf(1, 2),
        UUID.fromString("00000000-0000-1000-8000-00805f9b34fb"),
        UUID.fromString("00000000-1111-1000-8000-00805f9b34fb"),
        cccd
    )

    /** The reader's side of the exchange: answers a command with the command itself, two bytes a notification. */
    private class EchoConnection : DeviceConnection {
        // Each entry is the payload of one notification, taken from the front of the queue by
        // nextData.
        val parts = ArrayDeque<ByteArray>()
        var agreedMtu = 0
        var released = false
        override fun accepts(info: DeviceInfo) = true
        override fun setMtu(mtu: Int) { agreedMtu = mtu }
        override fun clearBuffer() = parts.clear()
        override fun appendData(data: ByteArray) { data.toList().chunked(2).forEach { parts.add(it.toByteArray()) } }
        override fun hasPendingData() = parts.isNotEmpty()
        override fun nextData() = parts.removeFirst()
        override fun release() { released = true }
    }

    private val connection = EchoConnection()
    private val events = mutableListOf<Any>()
    private val registry = object : SessionRegistry {
        override fun onStarted() { events.add("started") }
        override fun onStateChanged(state: SessionState) { events.add(state) }
        // Returning null for any other address is what makes the server turn away the stranger in
        // turnsAwayOtherDevices.
        override fun findConnection(info: DeviceInfo) = connection.takeIf { info.address() == reader.address }
        override fun onDisconnected(info: DeviceInfo, state: SessionState) { events.add("disconnected in $state") }
        override fun onClosed() { events.add("closed") }
    }

    @Test
    fun servesAReaderFromStartToClose() {
        val server = BleGattServer(object : ScanTarget {}, context, registry, profile)
        assertTrue(server.start())
        val phone = ShadowPhoneGattServer.latest!!
        // ushr 32 keeps the top 32 bits of each service UUID, so the set is {1, 2}, one service
        // per profile byte.
        assertEquals(setOf(1L, 2L), phone.server.services.map { it.uuid.mostSignificantBits ushr 32 }.toSet())
        val characteristic = phone.server.getService(UUID.fromString("00000001-0000-1000-8000-00805f9b34fb")).characteristics[0]
        assertEquals(UUID.fromString("00000001-1111-1000-8000-00805f9b34fb"), characteristic.uuid)
        val callback = phone.gattServerCallback

        phone.notifyConnection(reader)
        assertFalse(server.sendNotification(reader.address, byteArrayOf(1))) // not subscribed yet
        callback.onDescriptorWriteRequest(
            reader, 1, characteristic.getDescriptor(UUID.fromString(cccd)), false, true, 0,
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        )
        callback.onMtuChanged(reader, 185)
        phone.notifyOnCharacteristicWriteRequest(reader, 2, characteristic, false, true, 0, byteArrayOf(1, 2, 3, 4, 5))
        // The echo and its notifications run only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle()

        // Concatenating the notifications in order must give back exactly the bytes written.
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5), phone.notified.reduce { a, b -> a + b })
        assertEquals(3, phone.notified.size)
        assertEquals(185, connection.agreedMtu)
        assertEquals(2, phone.responses.size)
        assertEquals(
            listOf("started", SessionState.CONNECTED, SessionState.SUBSCRIBED) +
                List(3) { SessionState.TRANSMIT } + SessionState.RECEIVE,
            events
        )

        events.clear()
        // With true, the session ends in TIMEOUT. The registry sees TIMEOUT first, then
        // onDisconnected with that state, and DISCONNECTED follows.
        server.disconnect(true)
        assertTrue(phone.isConnectionCancelled(reader))
        assertTrue(connection.released)
        // Once the reader has been disconnected, sending to its address fails just as it did
        // before the subscription.
        assertFalse(server.sendNotification(reader.address, byteArrayOf(1)))
        assertTrue(server.close())
        assertTrue(phone.isClosed)
        assertEquals(
            listOf(SessionState.TIMEOUT, "disconnected in TIMEOUT", SessionState.DISCONNECTED, "closed"),
            events
        )
    }

    @Test
    fun turnsAwayOtherDevices() {
        val server = BleGattServer(object : ScanTarget {}, context, registry, profile)
        server.start()
        val phone = ShadowPhoneGattServer.latest!!
        val stranger = adapter.getRemoteDevice("66:77:88:99:AA:BB")
        phone.notifyConnection(stranger) // the registry has no connection for it
        // The server cancels the link at once when no connection is found.
        assertTrue(phone.isConnectionCancelled(stranger))
        phone.notifyConnection(reader)
        phone.notifyConnection(stranger) // a reader is already connected
        // Neither stranger attempt reaches the registry as a state change; only the reader's
        // connection adds CONNECTED.
        assertEquals(listOf("started", SessionState.CONNECTED), events)
        // A write from a device that is not the connected reader never reaches the connection's
        // buffer.
        phone.notifyOnCharacteristicWriteRequest(stranger, 1, phone.server.services[0].characteristics[0], false, false, 0, byteArrayOf(1))
        assertTrue(connection.parts.isEmpty())
    }

    /**
     * JUnit fails the test if it runs past 20 s instead of letting it hang.
     */
    @Test(timeout = 20000)
    fun startFailsWhenTheStackRefusesAService() {
        // The stack can refuse a service in two ways, and each must make start() return false.
        for (status in listOf(null, BluetoothGatt.GATT_FAILURE)) {
            ShadowPhoneGattServer.serviceStatus = status // null: addService returns false
            assertFalse(BleGattServer(object : ScanTarget {}, context, registry, profile).start())
            // On failure, the server closes the GATT server it opened, and the registry gets
            // onClosed. It never gets onStarted, so events holds only "closed", once per attempt.
            assertTrue(ShadowPhoneGattServer.latest!!.isClosed)
        }
        assertEquals(listOf("closed", "closed"), events)
    }

    @Test
    fun closingWithAReaderConnectedReleasesIt() {
        val server = BleGattServer(object : ScanTarget {}, context, registry, profile)
        server.start()
        ShadowPhoneGattServer.latest!!.notifyConnection(reader)
        // Closing with a reader still attached must release that reader's connection.
        server.close()
        assertTrue(connection.released)
        // The same server object can be started again; it opens a new shadow instance, which
        // latest then returns.
        server.start()
        events.clear()
        ShadowPhoneGattServer.latest!!.notifyConnection(reader)
        // events was cleared after the restart, so the reader connecting again yields just
        // CONNECTED.
        assertEquals(listOf(SessionState.CONNECTED), events)
    }
}
