/*
 * Checks that BleScanStarter.run hands a complete scan state to the scan manager and starts it.
 * The Scan fake plays both ScanManager and BleScanner. It logs each callback and keeps the state
 * passed to startServer. Its runner factory returns an empty thread and its scanner factory builds
 * a real GattConnection, so the test can see that the runner was started and that the session
 * reports back to the manager.
 */
package app.ble

import android.bluetooth.le.ScanFilter
import android.content.Context
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.ble.BleScanner
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.util.UuidPair
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BleScanStarterTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Implements both interfaces so the trigger callback in the configuration can be checked to
     * receive this same object.
     */
    private class Scan : ScanManager, BleScanner {
        val log = mutableListOf<String>()
        var state: ScanManager.ScanState? = null
        override val target = object : ScanTarget {}
        override val callback = object : MobileKeysCallback {}
        override val scannerFactory = ScanManager.ScannerFactory { context, target, devices, listener, params, settings ->
            GattConnection(context, target, devices, listener, params, settings)
        }
        // The thread's body is empty, so once started it ends at once and join returns quickly.
        override val runnerFactory = ScanManager.RunnerFactory { _, _, _, _ -> Thread {} }
        override fun createScanFilter(
            configuration: ScanConfiguration, target: ScanTarget, signalFilterCreator: ScanConfiguration.SignalFilterCreator
        ): ScanFilter = ScanFilter.Builder().build()
        override fun startServer(state: ScanManager.ScanState) { this.state = state; log.add("server") }
        override fun onStarted() { log.add("started") }
        override fun onStatusChanged(status: Int) { log.add("status $status") }
    }

    @Test
    fun runStartsTheScanSession() {
        val scan = Scan()
        var triggeredOn: BleScanner? = null
        // The third argument records which scanner the configuration is triggered on. The map
        // gives one entry, key 1, with a default UuidPair.
        val configuration = ScanConfiguration(
            mapOf(1 to UuidPair()), ReaderConnectionParams(false, true, 0, 0), { triggeredOn = it },
            ScanConfiguration.ReaderScanningParams(object : ScanConfiguration.SignalFilterCreator {})
        )
        BleScanStarter(scan, context, configuration).run()

        val state = scan.state!!
        // A thread that was never started stays NEW, so reaching TERMINATED within 5 s shows that
        // run started it.
        state.runner.join(5000)
        assertEquals(Thread.State.TERMINATED, state.runner.state) // it was started
        assertSame(scan, triggeredOn)
        assertSame(configuration, state.configuration)
        assertSame(context, state.context)
        // The session forwards the status to the manager's onStatusChanged, which logs it as
        // "status 3".
        state.session.notifyStatus(3) // the session reports to the scan manager
        assertTrue(state.session is GattConnection)
        // The server state is handed over before onStarted is called.
        assertEquals(listOf("server", "started", "status 3"), scan.log)
    }
}
