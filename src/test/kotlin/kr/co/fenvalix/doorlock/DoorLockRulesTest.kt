/*
 * Tests the door-lock library's parsing and rules without a real lock. ActionResult reads reply
 * frames built by header, and LollipopScanner is fed a raw advertisement through reflection.
 * ControlResultCode maps reply bytes and disconnect codes to outcomes, and SignalFilter smooths
 * signal strength. MobileKey and ServiceProperty decide validity from the current time.
 * ServiceProperty holds shared state, so its test resets it at the end.
 */
package kr.co.fenvalix.doorlock

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Calendar
import java.util.Date
import kr.co.fenvalix.doorlock.entity.ActionResult
import kr.co.fenvalix.doorlock.entity.BleScanResult
import kr.co.fenvalix.doorlock.entity.ControlResultCode
import kr.co.fenvalix.doorlock.entity.DisconnectCode
import kr.co.fenvalix.doorlock.entity.MobileKey
import kr.co.fenvalix.doorlock.service.CookieService
import kr.co.fenvalix.doorlock.service.LollipopScanner
import kr.co.fenvalix.doorlock.service.ServiceProperty
import kr.co.fenvalix.doorlock.service.SignalFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DoorLockRulesTest {
    /** type (little-endian), serial "1A2B3C4D", then the given bytes, padded to 23. */
    private fun header(type: Int, vararg bytes: Int): ByteArray {
        // The 4-byte little-endian type and the 8-byte serial fill 12 of the 23 bytes, leaving 11
        // for the given values. Passing more throws BufferOverflowException; passing fewer leaves
        // zeros at the end.
        val b = ByteBuffer.allocate(23).order(ByteOrder.LITTLE_ENDIAN).putInt(type).put("1A2B3C4D".toByteArray())
        bytes.forEach { b.put(it.toByte()) }
        return b.array()
    }

    @Test
    fun actionResultReadsEachLayout() {
        // Exactly the 11 bytes that fit after the serial.
        val open = header(ActionResult.AUTH, 0x53, 0x4F, 1, 1, 5, 87, 0x00, 0x00, 0xF1, 0x53, 0x65)
        val auth = ActionResult(open, null)
        assertEquals("1A2B3C4D", auth.serial)
        assertTrue(auth.isAuthorization && auth.isOpened && !auth.isError)
        assertEquals("1.05", auth.version)
        assertEquals(87, auth.battery)
        // The expected time is that whole number of seconds times 1000, and its hex digits appear
        // in the frame as 00 F1 53 65, least significant byte first.
        assertEquals(Date(0x6553F100L * 1000), auth.rtcDate)
        assertTrue(ActionResult(header(ActionResult.GUEST, 0x53, 0x43), null).let { it.isOpened && it.isGuestKey })
        // An AUTH reply with a different leading pair of bytes is not opened and is flagged as an
        // error.
        assertFalse(ActionResult(header(ActionResult.AUTH, 0x4D, 0x4F), null).let { it.isOpened || !it.isError })

        // The setup bytes read back as autoLockTime 7, autoLockTimeEx 30 and auto lock on.
        val setup = ActionResult(header(ActionResult.SETUP_READ, 0x53, 7, 1, 0, 1, 0, 30), null).doorLockSetup
        assertEquals(listOf(7, 30, 1), listOf(setup.autoLockTime, setup.autoLockTimeEx, if (setup.isAutoLock) 1 else 0))
        // With a different result byte, no setup is read and doorLockSetup is null.
        assertNull(ActionResult(header(ActionResult.SETUP_READ, 0x46, 7), null).doorLockSetup)
        assertEquals(0x46, ActionResult(header(ActionResult.GENERAL_ERROR, 0x53, 0x46), null).result)
        assertFalse(ActionResult(header(ActionResult.SETUP_WRITE, 0x73), null).isError)
        assertTrue(ActionResult(header(ActionResult.USER_CODE_INSERT, 0xC1), null).isNotSupport)
        // The code-book serial is written as its 8 character codes after the result byte, 9 bytes
        // in all.
        val code = ActionResult(header(ActionResult.CODE_BOOK_INSERT, 0x53, *"C0DE0001".map { it.code }.toIntArray()), null)
        assertEquals("C0DE0001", code.codeSerial)
    }

    @Test
    fun scannerReadsTheBeaconAfterServiceData() {
        val found = mutableListOf<BleScanResult>()
        val service = object : CookieService() {
            override fun onFind(result: BleScanResult) { found += result }
        }
        // The scanner's constructor is fetched by reflection and made accessible, then called with
        // the service and null.
        val scanner = LollipopScanner::class.java.declaredConstructors[0].apply { isAccessible = true }.newInstance(service, null)
        val adapter = (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val device = adapter.getRemoteDevice("D4:36:39:6A:10:01").also { shadowOf(it).setName("CHDL1A2B3C4D") }
        // a service-data record, then the 0x4C 00 02 15 block: payload a5 00.., counters 1 and 2
        val scan = byteArrayOf(3, 0x16, 0xAA.toByte(), 0xFE.toByte(), 0x1A, 0xFF.toByte(), 0x4C, 0, 2, 0x15, 0xA5.toByte()) +
            ByteArray(15) + byteArrayOf(0, 1, 0, 2, -59)
        // onDeviceFound is declared on the scanner's superclass. It is called by reflection with
        // the device, a signal of -55 and the 31 raw bytes.
        scanner.javaClass.superclass.getDeclaredMethod("onDeviceFound", BluetoothDevice::class.java, Int::class.java, ByteArray::class.java)
            .apply { isAccessible = true }.invoke(scanner, device, -55, scan)
        // The scan yields exactly one result, and it is flagged as the special model.
        assertTrue(found.single().isSpecialModel)
    }

    @Test
    fun controlResultCodeMapsRepliesAndDisconnects() {
        // The same first byte with a different second byte gives a different outcome, so both
        // bytes matter.
        assertEquals(ControlResultCode.BLE_CONTROL_SUCCESS, ControlResultCode.getCode(0x53, 0x4F))
        assertEquals(ControlResultCode.BLE_CONTROL_DOOR, ControlResultCode.getCode(0x53, 0x43))
        assertEquals(ControlResultCode.BLE_CONTROL_MISMATCH, ControlResultCode.getCode(0x4D, 0))
        assertEquals(ControlResultCode.BLE_AUTH_BLOCKING, ControlResultCode.getCode(0x42, 0))
        assertEquals(ControlResultCode.BLE_GENERAL_ERROR, ControlResultCode.getCode(0x01, 0))
        // The one-argument overload maps disconnect codes, and a timeout counts as a connect
        // error.
        assertEquals(ControlResultCode.BLE_DISCOVER_ERROR, ControlResultCode.getCode(DisconnectCode.SERVICES_IS_NULL))
        assertEquals(ControlResultCode.BLE_NOTIFICATION_ERROR, ControlResultCode.getCode(DisconnectCode.NOTIFICATION_ERROR))
        assertEquals(ControlResultCode.BLE_RECEIVE_ERROR, ControlResultCode.getCode(DisconnectCode.RECEIVE_ERROR))
        assertEquals(ControlResultCode.BLE_CONNECT_ERROR, ControlResultCode.getCode(DisconnectCode.TIMEOUT))
    }

    @Test
    fun signalFilterSmoothsAndDropsOutliers() {
        val filter = SignalFilter()
        // The first reading passes through unchanged.
        assertEquals(-60.0, filter.filter(-60.0), 0.0)
        val smoothed = filter.filter(-70.0)
        // -63.5 lies 3.5 of the 10 units from -60 toward -70, so a new reading moves the output
        // only part of the way.
        assertEquals(-63.5, smoothed, 0.1)
        // A jump to -95 leaves the output at its previous value.
        assertEquals(smoothed, filter.filter(-95.0), 0.0)
    }

    @Test
    fun expiryAndWeekdayRulesStayInForce() {
        val now = System.currentTimeMillis()
        fun key(checkIn: Long?, checkOut: Long?) =
            MobileKey.Builder("1A2B3C4D").setCheckInOut(checkIn?.let(::Date), checkOut?.let(::Date)).build()
        // A key is valid only while the current time lies between check-in and check-out. An hour
        // either side passes, while a past check-out or a future check-in counts as expired.
        assertFalse(key(now - 3_600_000, now + 3_600_000).isExpired)
        assertTrue(key(now - 7_200_000, now - 60_000).isExpired)
        assertTrue(key(now + 60_000, now + 7_200_000).isExpired)
        // With no check-out, a key checked in two hours ago is not expired.
        assertFalse(key(now - 7_200_000, null).isExpired)

        val c = Calendar.getInstance()
        val today = c.get(Calendar.DAY_OF_WEEK)
        val hour = c.get(Calendar.HOUR_OF_DAY)
        fun days(days: Set<Int>, start: Int, end: Int) =
            MobileKey.Builder("1A2B3C4D").setWeekDayHours(days, start, end).build().isValidWeekDaysHours
        // A key built without weekday hours is valid.
        assertTrue(MobileKey.Builder("1A2B3C4D").build().isValidWeekDaysHours)
        // Start and end hour 0 on today's weekday pass.
        assertTrue(days(setOf(today), 0, 0))
        // Calendar weekdays run from 1 to 7, so today % 7 + 1 is tomorrow, with 7 wrapping to 1;
        // allowing that day alone fails.
        assertFalse(days(setOf(today % 7 + 1), 0, 0))
        // A start one hour after the current hour fails for today.
        assertFalse(days(setOf(today), hour + 1, 0))

        // An expire date one second in the past makes the service expired, and null removes the
        // limit.
        ServiceProperty.get().setExpireDate(Date(now - 1000))
        assertTrue(ServiceProperty.isExpire())
        ServiceProperty.get().setExpireDate(null)
        assertFalse(ServiceProperty.isExpire())
        // ServiceProperty keeps its expire date as shared state, so it is reset for the tests that
        // follow.
        ServiceProperty.reset()
    }
}
