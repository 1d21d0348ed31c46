/*
 * Feeds ResultReceiver.onReceive hand-built ACTION_RESULT intents carrying a ControlResult, and
 * checks how lock codes map to the result and status given to onResult, recorded by
 * DoorLockSdkTest.Receiver. A second receiver overrides only onAutoCloseResult to check the
 * auto-close branch.
 */
package kr.co.fenvalix.sdk

import android.app.Application
import android.content.Context
import android.content.Intent
import kr.co.fenvalix.doorlock.entity.ControlResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResultReceiverTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun lockResultsMapToResultAndStatus() {
        val receiver = DoorLockSdkTest.Receiver()
        val autoClose = mutableListOf<String>()
        val autoReceiver = object : ResultReceiver() {
            override fun onAutoCloseResult(autoCloseTime: Int, issueId: String?) { autoClose += "$autoCloseTime" }
        }
        fun send(code: Int, serial: String? = "1A2B3C4D") = receiver.onReceive(context,
            Intent(DoorLockSdk.ACTION_RESULT).putExtra("Extra_Result", ControlResult(false, code, serial)))

        listOf(300, 302, 308, 351, 311).forEach { send(it) }
        // Neither this null-serial result nor the intent with another action appears in the
        // expected list, so the receiver must drop both. For these intents the battery reads 0 and
        // the issue id is empty.
        send(300, serial = null)
        receiver.onReceive(context, Intent("other.ACTION").putExtra("Extra_Result", ControlResult(false, 300, "1A2B3C4D")))
        assertEquals(listOf(
            "${ResultCode.SUCCESS} ${ResultCode.STATUS_OPEN} 0 ",
            "${ResultCode.SUCCESS} ${ResultCode.STATUS_CLOSE} 0 ",
            "${ResultCode.ERROR_PERMISSION} ${ResultCode.STATUS_ERROR} 0 ",
            "${ResultCode.ERROR_BLUETOOTH} ${ResultCode.STATUS_ERROR} 0 ",
            "${ResultCode.GENERAL_ERROR} ${ResultCode.STATUS_ERROR} 0 "), receiver.results)

        // With Extra_Auto_Close set, the receiver calls onAutoCloseResult, passing Extra_Data as
        // the time.
        autoReceiver.onReceive(context, Intent(DoorLockSdk.ACTION_RESULT).putExtra("Extra_Auto_Close", true).putExtra("Extra_Data", 5))
        assertEquals(listOf("5"), autoClose)
    }
}
