package app.ble

import com.assaabloy.mobilekeys.api.MobileKeysCallback

/** What a Task ends with. */
interface TaskResult

/** Done; the result goes to the app's callback. */
class CallbackTaskResult(val callback: MobileKeysCallback) : TaskResult

class FlagTaskResult(val success: Boolean) : TaskResult
