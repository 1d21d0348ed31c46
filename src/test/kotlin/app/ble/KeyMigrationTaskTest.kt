/*
 * Tests KeyMigrationTask with one fake KeyItem per outcome of persist. Events go to a recording
 * TrackingSink. The tests check the kind of task result and the exception raised when a key fails,
 * along with the events, which name keys by their class's simple name.
 */
package app.ble

import com.assaabloy.mobilekeys.api.MigrationException
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyMigrationTaskTest {
    /**
     * Each fake returns one status from persist; Broken throws instead.
     */
    class Migrated : KeyItem { override fun persist() = KeyItem.Status.MIGRATED }
    class Current : KeyItem { override fun persist() = KeyItem.Status.NOT_REQUIRED }
    class Failing : KeyItem { override fun persist() = KeyItem.Status.FAILED }
    class Broken : KeyItem {
        override fun persist(): KeyItem.Status = throw ApiException(InternalErrorCode.INTERNAL_ERROR, null)
    }

    private val recorded = mutableListOf<Event>()
    private val sink = object : TrackingSink {
        override fun record(event: Event) {
            recorded.add(event)
        }
    }

    @Test
    fun migratesWhatNeedsItAndReportsIt() {
        // If no key needs migrating and no sink or callback is given, the result is a
        // FlagTaskResult.
        assertTrue(KeyMigrationTask(listOf(Current())).execute() is FlagTaskResult)
        val callback = object : MobileKeysCallback {}
        // One migrated key is enough for a CallbackTaskResult carrying the given callback and a
        // single KEYS_MIGRATED event.
        val result = KeyMigrationTask(listOf(Current(), Migrated()), sink, callback).execute()
        assertSame(callback, (result as CallbackTaskResult).callback)
        assertEquals(listOf(Event.Type.KEYS_MIGRATED), recorded.map { it.type })
        // The event lists the migrated keys by simple class name; the Current key is not listed.
        assertTrue(recorded[0].properties.containsValue(listOf("Migrated")))
    }

    @Test
    fun aFailedKeyStopsTheMigration() {
        val failed = assertThrows(MigrationException::class.java) {
            // The failing key raises MigrationException without a cause, and no KEYS_MIGRATED
            // event is recorded for the Migrated key before it.
            KeyMigrationTask(listOf(Migrated(), Failing(), Migrated()), sink).execute()
        }
        assertEquals(null, failed.cause)
        val broken = assertThrows(MigrationException::class.java) { KeyMigrationTask(listOf(Broken()), sink).execute() }
        // An exception thrown by persist becomes the MigrationException's cause.
        assertTrue(broken.cause is ApiException)
        // Each of the two failed runs records one KEY_FAILURE, and the first one names the failing
        // key's class.
        assertEquals(listOf(Event.Type.KEY_FAILURE, Event.Type.KEY_FAILURE), recorded.map { it.type })
        assertTrue(recorded[0].properties.containsValue("Failing"))
    }
}
