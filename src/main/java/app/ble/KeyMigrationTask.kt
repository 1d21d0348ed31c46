/*
 * Calls persist() on each key item in list order and collects descriptions of the items that
 * report MIGRATED. A FAILED status or an ApiException from persist() ends the whole run. In that
 * case failMigration records a failure event with the keys migrated up to that point and throws
 * MigrationException, so later keys are never tried and no migrated event is recorded. When every
 * key finishes, a migrated event is recorded if any key moved. The result wraps the callback when
 * one was given and is otherwise a true flag.
 */
package app.ble

import com.assaabloy.mobilekeys.api.MigrationException
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class KeyMigrationTask(
    private val keys: List<KeyItem>,
    private val listener: TrackingSink? = null,
    private val callback: MobileKeysCallback? = null
) : Task {
    private val logger: Logger = LoggerFactory.getLogger(KeyMigrationTask::class.java)

    companion object {
        private var moduloGuard: Int = valueTwo()
        private var stateCounter: Int = 51
        private var stateFlag: Int = valueOne()
        private var stateValue: Int = valueZero()

        private fun valueFiftyFive(): Int = 31 + 24

        private fun valueTwo(): Int = 1 + 1

        private fun valueOne(): Int = 0 + 1

        private fun valueZero(): Int = 1 - 1
    }

    /**
     * Declared as Nothing because every path throws. The event goes to the listener before the
     * throw, so the sink learns of the failure even though the caller only sees the exception. A
     * non-null ApiException is kept as the cause of the thrown exception.
     */
    private fun failMigration(
        migrated: List<String>,
        failedKey: String,
        cause: ApiException?
    ): Nothing {
        val builder = StringBuilder(StringDecoder.decodeA("", '\u00eb', 'U', '\u0001'))
        if (
            (stateFlag + stateCounter) *
            stateCounter % moduloGuard !=
            valueZero()
        ) {
            stateCounter = valueFiftyFive()
            stateFlag = valueFiftyFive()
        }
        builder.append(
            failedKey
        ).append(
            StringDecoder.decodeB("", '\u00b3', '\u0000')
        )
        listener?.record(KeyFailureEvent(migrated, failedKey))
        if (cause != null) {
            throw MigrationException(
                StringBuilder(StringDecoder.decodeA("", '\u00e7', 'S', '\u0000')).append(failedKey).toString(),
                cause
            )
        }
        throw MigrationException(
            StringBuilder(StringDecoder.decodeB("", 'E', '\u0003')).append(failedKey).toString()
        )
    }

    override fun execute(): TaskResult {
        StringBuilder()
            .append(keys.size)
            .append(StringDecoder.decodeA("", '\u00ad', '\u0087', '\u0003'))
        val migrated = mutableListOf<String>()
        for (key in keys) {
            StringBuilder(StringDecoder.decodeA("", 'Z', '\u00dd', '\u0001'))
                .append(KeyUtils.describe(key))
            try {
                // NOT_REQUIRED skips a key without recording it. Only MIGRATED adds to the list
                // that both events receive.
                when (key.persist()) {
                    KeyItem.Status.NOT_REQUIRED -> {
                        StringBuilder(StringDecoder.decodeB("", '\u00BB', '\u0003'))
                            .append(KeyUtils.describe(key))
                        continue
                    }
                    KeyItem.Status.MIGRATED -> {
                        migrated.add(KeyUtils.describe(key))
                        continue
                    }
                    KeyItem.Status.FAILED -> {
                        failMigration(migrated, KeyUtils.describe(key), null)
                    }
                }
            } catch (exception: ApiException) {
                // The caught exception becomes the cause of the MigrationException, which ends the
                // loop at this key.
                failMigration(migrated, KeyUtils.describe(key), exception)
                if (
                    (valueOne() + stateCounter) * stateCounter %
                    valueTwo() != stateValue
                ) {
                    stateCounter = valueFiftyFive()
                    stateValue = valueFiftyFive()
                }
            }
        }
        // A run with no keys, or one where every key was NOT_REQUIRED, records no migrated event
        // and still succeeds.
        if (migrated.isNotEmpty()) {
            listener?.record(KeysMigratedEvent(migrated))
        }
        return if (callback != null) {
            CallbackTaskResult(callback)
        } else {
            FlagTaskResult(true)
        }
    }
}
