/*
 * Robolectric tests that drive DoorLockSdk end to end against a local Backend HTTP server, whose
 * URL reaches the SDK through the "backend.url" system property. setUp installs
 * AndroidKeyStoreStandIn and starts the server on a free port. tearDown stops the service, resets
 * ServiceProperty, clears the SDK singleton and stops the server, so every test starts clean.
 * Asynchronous outcomes are awaited with waitFor, which pumps the paused main looper. Key issuing
 * goes through the issue helper, and lock tests pair a powered StandInDoorLock with a registered
 * Receiver that records each broadcast result.
 */
package kr.co.fenvalix.sdk

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import java.security.Security
import java.time.Duration
import java.util.Date
import java.util.Locale
import backend.Backend
import backend.FenvalixKeyServer
import kr.co.fenvalix.api.KeyStoreHelper
import kr.co.fenvalix.doorlock.service.ServiceManager
import kr.co.fenvalix.doorlock.service.ServiceProperty
import kr.co.fenvalix.standin.AndroidKeyStoreStandIn
import kr.co.fenvalix.standin.ShadowDoorLockApi
import kr.co.fenvalix.standin.StandInDoorLock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowDoorLockApi::class])
class DoorLockSdkTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var backend: Backend

    /** The app's receiver, as the README's example writes it. */
    class Receiver : ResultReceiver() {
        val results = mutableListOf<String>()
        override fun onResult(result: Int, status: Int, battery: Int, issueId: String) {
            results += "$result $status $battery $issueId"
        }
    }

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        // Port 0 lets the server pick a free port, so the real address must be read back through
        // baseUrl().
        backend = Backend.start(0)
        System.setProperty("backend.url", backend.baseUrl())
        System.setProperty("robolectric.bindRealServices", "true")
    }

    @After
    fun tearDown() {
        // the SDK is a process-wide singleton; each test starts from a fresh one
        ServiceManager.stop()
        ServiceProperty.reset()
        // The field name must match DoorLockSdk's static field exactly. If the field is renamed,
        // setStaticField throws and every tearDown fails.
        ReflectionHelpers.setStaticField(DoorLockSdk::class.java, "sDoorLockSdk", null)
        backend.stop()
        System.clearProperty("backend.url")
        System.clearProperty("robolectric.bindRealServices")
    }

    /**
     * Polls done for up to 10 000 ms. Each pass advances the main looper by step (zero only runs
     * what is already due) and sleeps 10 ms so background threads can move. The final assertTrue
     * checks done once more, so a condition that turns true right at the deadline still passes.
     */
    private fun waitFor(step: Duration = Duration.ZERO, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(step)
            Thread.sleep(10)
        }
        assertTrue("timed out", done())
    }

    /**
     * sdk.issue returning SUCCESS only means the request was accepted; the outcome comes later
     * through the callback. -1 stands for "callback not run yet", and waitFor blocks until that
     * changes.
     */
    private fun issue(sdk: DoorLockSdk, token: String): Int {
        var code = -1
        assertEquals(ResultCode.SUCCESS, sdk.issue(token) { code = it })
        waitFor { code != -1 }
        return code
    }

    @Test
    fun initializeChecksTheRssi() {
        assertEquals(ResultCode.SUCCESS, DoorLockSdk.initialize(context, -80))
        assertEquals(ResultCode.ALREADY_REQUESTED, DoorLockSdk.initialize(context))
        // The SDK is already initialized at this point, yet an out-of-range RSSI gives
        // ERROR_INVALID_RSSI rather than ALREADY_REQUESTED. So the range check must come first.
        // Both a positive value (5) and -128 count as out of range.
        assertEquals(ResultCode.ERROR_INVALID_RSSI, DoorLockSdk.initialize(context, 5))
        assertEquals(ResultCode.ERROR_INVALID_RSSI, DoorLockSdk.initialize(context, -128))
    }

    @Test
    fun issueKeyFromTheServer() {
        val sdk = DoorLockSdk.getInstance(context)
        assertEquals(ResultCode.SUCCESS, issue(sdk, "tok-harbor-204"))
        assertEquals(listOf("RSV-204-0110"), sdk.issued())
        // Issuing the same token twice gives ERROR_EXIST_ISSUE. An unknown token gives
        // ERROR_SERVER and must leave the issued list unchanged.
        assertEquals(ResultCode.ERROR_EXIST_ISSUE, issue(sdk, "tok-harbor-204"))
        assertEquals(ResultCode.ERROR_SERVER, issue(sdk, "tok-unknown"))
        assertEquals(listOf("RSV-204-0110"), sdk.issued())
    }

    @Test
    fun issueWorksOnceTheKeyStoreLoadsAgain() {
        val sdk = DoorLockSdk.getInstance(context)
        // Clearing the cached helper and removing the AndroidKeyStore provider makes the next
        // getInstance build a new helper with no provider to load from.
        ReflectionHelpers.setStaticField(KeyStoreHelper::class.java, "sKeyStoreHelper", null)
        Security.removeProvider("AndroidKeyStore")
        KeyStoreHelper.getInstance() // the key store fails to load once
        AndroidKeyStoreStandIn.install()
        // Success here requires that a helper whose load once failed is not left unusable, now
        // that the provider is installed again.
        assertEquals(ResultCode.SUCCESS, issue(sdk, "tok-harbor-204"))
    }

    @Test
    fun datesStayInAsciiDigitsInAnArabicLocale() {
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.forLanguageTag("ar-EG"))
        try {
            // Drops the cached formatter so it is rebuilt under ar-EG. Otherwise a formatter built
            // earlier in the default locale would pass the check without testing anything.
            ReflectionHelpers.setStaticField(DateSerializer::class.java, "sIso8601Date", null)
            assertEquals("1970-01-01T00:00:00.000Z", DateSerializer.toIsoDate(Date(0)))
        } finally {
            // Restored in finally so a failed assertion does not leave later tests running under
            // the Arabic locale.
            Locale.setDefault(locale)
        }
    }

    @Test
    fun listAndCancelIssuedKeys() {
        val sdk = DoorLockSdk.getInstance(context)
        issue(sdk, "tok-harbor-204")
        issue(sdk, "tok-harbor-305")
        assertEquals(listOf("RSV-204-0110", "RSV-305-0201"), sdk.issued())
        // Cancel is expected to match the id regardless of case. The lower-case id removes
        // RSV-204-0110, so the exact id afterwards finds nothing and gives ERROR_ISSUE.
        assertEquals(ResultCode.SUCCESS, sdk.cancel("rsv-204-0110"))
        assertEquals(ResultCode.ERROR_ISSUE, sdk.cancel("RSV-204-0110"))
        assertEquals(listOf("RSV-305-0201"), sdk.issued())
    }

    @Test
    fun autoCloseTimeIsRangeChecked() {
        val sdk = DoorLockSdk.getInstance(context)
        issue(sdk, "tok-harbor-204")
        // The accepted auto-close range is -1 to 60 inclusive: 61 and -2 are rejected, and an
        // unknown issue id gives ERROR_ISSUE before any value check.
        assertEquals(ResultCode.SUCCESS, sdk.setAutoCloseTime("RSV-204-0110", 60))
        assertEquals(ResultCode.SUCCESS, sdk.setAutoCloseTime("RSV-204-0110", -1))
        assertEquals(ResultCode.ERROR_AUTO_CLOSE_VALUE, sdk.setAutoCloseTime("RSV-204-0110", 61))
        assertEquals(ResultCode.ERROR_AUTO_CLOSE_VALUE, sdk.setAutoCloseTime("RSV-204-0110", -2))
        assertEquals(ResultCode.ERROR_ISSUE, sdk.setAutoCloseTime("RSV-999", 10))
    }

    /**
     * Builds a lock with a fixed serial and address holding the given code, powers it on, and
     * registers a non-exported receiver for ACTION_RESULT. Registering before sdk.start ensures
     * the first result is not missed.
     */
    private fun lockAndReceiver(code: String): Pair<StandInDoorLock, Receiver> {
        val lock = StandInDoorLock("1A2B3C4D", code, "D4:36:39:6A:10:01")
        lock.powerOn(context)
        val receiver = Receiver()
        context.registerReceiver(receiver, IntentFilter(DoorLockSdk.ACTION_RESULT), Context.RECEIVER_NOT_EXPORTED)
        return Pair(lock, receiver)
    }

    @Test
    fun backgroundUnlockingOpensTheLockInRange() {
        // The lock gets the code that lockCode gives for its own serial, and the key issued for
        // tok-harbor-204 is expected to open it.
        val (lock, receiver) = lockAndReceiver(FenvalixKeyServer.lockCode("1A2B3C4D"))
        val sdk = DoorLockSdk.getInstance(context)
        val intent = PendingIntent.getActivity(context, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
        // Starting before any key has been issued gives ERROR_ISSUE.
        assertEquals(ResultCode.ERROR_ISSUE, sdk.start(intent))
        issue(sdk, "tok-harbor-204")

        assertEquals(ResultCode.SUCCESS, sdk.start(intent))
        // a failed read that comes in with no lock connected, as after a disconnect, is dropped
        ServiceManager.getInstance().onReadData(lock.address, null)
        waitFor { receiver.results.isNotEmpty() }
        assertEquals("${ResultCode.SUCCESS} ${ResultCode.STATUS_OPEN} ${StandInDoorLock.BATTERY} RSV-204-0110", receiver.results[0])
        assertEquals(1, lock.opened)
        // While the service runs, issue is refused at once with ERROR_SERVICE_RUNNING, so the
        // empty callback is never awaited. A second stop gives NOT_REQUESTED.
        assertEquals(ResultCode.ERROR_SERVICE_RUNNING, sdk.issue("tok-harbor-305") {})
        assertEquals(ResultCode.SUCCESS, sdk.stop())
        assertEquals(ResultCode.NOT_REQUESTED, sdk.stop())
    }

    @Test
    fun aLockHoldingAnotherKeyStaysShut() {
        val (lock, receiver) = lockAndReceiver("00112233445566778899aabbccddeeff")
        val sdk = DoorLockSdk.getInstance(context)
        issue(sdk, "tok-harbor-204")
        assertEquals(ResultCode.SUCCESS, sdk.start(PendingIntent.getActivity(context, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)))
        // the lock answers "mismatch"; the SDK waits 2 s for an open before it hangs up and reports
        waitFor(Duration.ofMillis(100)) { receiver.results.isNotEmpty() }
        // A mismatched key still reports the battery and issue id, but with GENERAL_ERROR and
        // STATUS_ERROR.
        assertEquals("${ResultCode.GENERAL_ERROR} ${ResultCode.STATUS_ERROR} ${StandInDoorLock.BATTERY} RSV-204-0110", receiver.results[0])
        assertEquals(0, lock.opened)
        sdk.stop()
    }

    @Test
    fun versionNamesTheSdkBuild() {
        assertEquals("3.0.0(1341242_f7f26d0a_1341240_f7f26d0a)", DoorLockSdk.getInstance(context).getVersion())
    }
}
