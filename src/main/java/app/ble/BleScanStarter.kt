/*
 * Starts a BLE scan when run. It opens a session through the scan manager's factory, builds a scan
 * state from the current configuration and gives that state to the manager's server, then signals
 * that the scan has started. The scan manager supplies the target, the callback and the factories.
 * The configuration supplies the lock service UUIDs, the connection parameters and the
 * signal-filter creator.
 */
package app.ble

import android.content.Context
import android.content.IntentFilter
import com.assaabloy.mobilekeys.api.ble.BleScanner
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration

internal class BleScanStarter(
    private val scanManager: ScanManager,
    private val context: Context,
    private val currentConfiguration: ScanConfiguration
) : Runnable {
    override fun run() {
        // One options object is used twice: build() produces the value for the session, and the
        // same instance is stored in the scan state.
        val scanOptions = ScanOptions()
        val session = scanManager.scannerFactory.createSession(
            context,
            scanManager.target,
            currentConfiguration.lockServiceCodeUuids(),
            scanManager,
            currentConfiguration.readerConnectionParams,
            scanOptions.build()
        )
        // The cast throws ClassCastException unless the scan manager is also a BleScanner. The
        // trigger is created before the state that holds it reaches startServer.
        currentConfiguration.rootOpeningTrigger.create(scanManager as BleScanner)
        // The runner is started inside apply before it is stored in the state, so it is already
        // running when startServer receives it.
        scanManager.startServer(
            ScanManager.ScanState(
                scanOptions,
                context,
                scanManager.createScanFilter(
                    currentConfiguration,
                    scanManager.target,
                    currentConfiguration.readerScanningParams.signalFilterCreator
                ),
                currentConfiguration.rootOpeningTrigger,
                ResultHandler(scanManager.callback),
                currentConfiguration,
                scanManager.runnerFactory.createRunner(
                    context,
                    scanManager.target,
                    scanManager,
                    currentConfiguration
                ).apply { start() },
                session
            )
        )
        IntentFilter(
            NetworkPrefix.decodeExtended("", 'T', '\u00d6', '\u0001')
        ).addAction(
            NetworkPrefix.decode("", 'H', '\u0000')
        )
        // This runs only after startServer has returned, so onStarted always follows the handoff
        // of the state.
        scanManager.onStarted()
    }
}
