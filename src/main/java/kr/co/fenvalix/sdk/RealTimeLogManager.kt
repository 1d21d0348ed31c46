/*
 * Buffers RealTimeLog entries built from control results and uploads them in batches through
 * ApiClient. start must run first: its IO coroutine enables logging only if checkLogConfig passes,
 * and until then recordLog drops every call. Each recorded log gets the next counter value and is
 * queued. The queue is flushed when the type is in the alert range or when more than 20 entries
 * are pending.
 */
package kr.co.fenvalix.sdk

import android.content.Context
import android.content.pm.PackageManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kr.co.fenvalix.doorlock.L
import kr.co.fenvalix.doorlock.entity.ControlResult

object RealTimeLogManager {

    private var enabled: Boolean = false
    private var appId: String? = null
    private var appVersion: String? = null
    private var uploader: ApiClient? = null
    /**
     * It is pre-incremented, so the first log gets index 1, and start never resets it.
     */
    private var logCounter = 0
    /**
     * Both ends are inclusive, so types 300 and 350 each flush at once.
     */
    private val alertTypeRange = 300..350
    private val pendingLogs = mutableListOf<RealTimeLog>()

    @JvmStatic
    fun start(context: Context) {
        CoroutineScope(Dispatchers.IO).launch {
            uploader = ApiClient(context)
            if (uploader?.checkLogConfig() == true) {
                appId = context.packageName
                appVersion = try {
                    // This reads the calling app's own version, and a failed lookup stores
                    // "Unknown".
                    context.packageManager.getPackageInfo(appId, 0).versionName
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                    "Unknown"
                }
                // Entries left over from an earlier enabled period are dropped here.
                pendingLogs.clear()
                enabled = true
            } else {
                // Clearing the state here makes recordLog return early at its first check.
                appId = null
                appVersion = null
                uploader = null
                enabled = false
            }
        }
    }

    @JvmStatic
    fun recordLog(result: ControlResult?, secret: String?) {
        if (!enabled) return

        // The reference id is null, so a result with no realTime is logged with a null logData1.
        val log = RealTimeLog(++logCounter, appId, appVersion, result, null)
        L.v(L.V.U, String.format("%1\$06d : " + log.logType + ", " + log.doorLockName + ", " + log.logData1, log.logIndex))
        pendingLogs += log

        // Send at once for types 300..350 or when more than 20 logs are pending
        if (log.logType in alertTypeRange || pendingLogs.size > 20) {
            // The batch is copied and the list cleared before the coroutine starts, so later calls
            // fill a fresh batch while the copy uploads.
            val localLogs = pendingLogs.toList()
            pendingLogs.clear()
            CoroutineScope(Dispatchers.IO).launch {
                // An ApiClient is built with a null context when no uploader exists yet.
                if (uploader == null) uploader = ApiClient(null)
                val response = uploader?.sendRealTimeLogs(localLogs)
                L.v(L.V.U, "RealTime : ${localLogs.size} = ${response?.isSuccess()}")
            }
        }
    }
}
