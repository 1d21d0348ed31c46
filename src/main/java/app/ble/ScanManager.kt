/*
 * Exposes the target, the app callback and two factories, and builds the ScanFilter for a
 * configuration from a signal-filter creator. It is given a ScanState through startServer and is
 * told through onStarted; as a ScanListener it also receives status changes.
 */
package app.ble

import android.bluetooth.le.ScanFilter
import android.content.Context
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.util.UuidPair

/** What BleScanStarter starts a scan with: the listener of the session it creates and the owner of the scan. */
interface ScanManager : ScanListener {
    val target: ScanTarget
    val callback: MobileKeysCallback
    val scannerFactory: ScannerFactory
    val runnerFactory: RunnerFactory

    fun createScanFilter(
        configuration: ScanConfiguration,
        target: ScanTarget,
        signalFilterCreator: ScanConfiguration.SignalFilterCreator
    ): ScanFilter

    fun startServer(state: ScanState)
    fun onStarted()

    /**
     * Takes exactly the arguments that BleConnectionBase's constructor takes; because it is a fun
     * interface, a lambda can serve as the factory.
     */
    fun interface ScannerFactory {
        fun createSession(
            context: Context,
            target: ScanTarget,
            devices: Map<Int, UuidPair>,
            listener: ScanListener,
            params: ReaderConnectionParams,
            settings: ReaderConnectionParams.Settings
        ): BleConnectionBase
    }

    /**
     * Receives this ScanManager together with the context, target and configuration, and returns
     * the Thread that ScanState keeps as runner.
     */
    fun interface RunnerFactory {
        fun createRunner(context: Context, target: ScanTarget, scanManager: ScanManager, configuration: ScanConfiguration): Thread
    }

    /** Everything a running scan holds. */
    class ScanState(
        val options: ScanOptions,
        val context: Context,
        val scanFilter: ScanFilter,
        val openingTrigger: ScanConfiguration.RootOpeningTrigger,
        val resultHandler: ResultHandler,
        val configuration: ScanConfiguration,
        val runner: Thread,
        val session: BleConnectionBase
    )
}
