/*
 * Robolectric test that drives AnalyticsTracker and checks what Mixpanel actually stores by
 * polling its SQLite events table. It confirms that the custom EventParameters value becomes a
 * super property and that a plugin can drop events. It also checks that timeEvent adds a duration
 * and that two identical registerSession calls produce a single SESSION event.
 */
package app.ble

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.os.Looper
import com.assaabloy.mobilekeys.api.EventParameters
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.mixpanel.android.mpmetrics.MixpanelAPI
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnalyticsTrackerTest {
    private val context = RuntimeEnvironment.getApplication()

    // Mixpanel queues each tracked event in its own database on its worker thread (beside its automatic ones)
    private fun trackedEvents(count: Int): List<JSONObject> {
        val names = Event.Type.values().map { it.eventName }
        val deadline = System.currentTimeMillis() + 60_000 // generous: a loaded machine is slow
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val file = context.getDatabasePath("mixpanel")
            val rows = try {
                SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                    db.rawQuery("SELECT data FROM events ORDER BY _id", null).use { c ->
                        generateSequence { if (c.moveToNext()) JSONObject(c.getString(0)) else null }
                            .filter { it.getString("event") in names }.toList()
                    }
                }
            } catch (e: SQLiteException) {
                emptyList() // not written yet
            }
            if (rows.size >= count || System.currentTimeMillis() > deadline) return rows
            Thread.sleep(50)
        }
    }

    @Test
    fun callsReachMixpanel() {
        // Drops every CRYPTO_ERROR, so the event tracked below never reaches Mixpanel.
        val noCryptoErrors = object : EventPlugin {
            override fun process(events: Iterable<Event>) = events.filter { it.type != Event.Type.CRYPTO_ERROR }
        }
        val tracker = AnalyticsTracker(
            context, AppConfig("app.test", "1.0", 7, "2.1", "android"), object : Sender {},
            "token", EventParameters("custom"), listOf(noCryptoErrors)
        )
        // the Mixpanel token is a hidden string: "" here
        val superProperties = MixpanelAPI.getInstance(context, "").superProperties
        // Passes if any super property holds the custom parameter value, whatever its key.
        assertTrue(superProperties.keys().asSequence().any { superProperties.get(it) == "custom" })

        // Timing starts before the first ERROR_CODE, which is why events[0] must carry a duration.
        tracker.timeEvent(Event.Type.ERROR_CODE)
        tracker.track(CryptoErrorEvent(-60, InternalErrorCode.INTERNAL_ERROR))
        tracker.track(ErrorCodeEvent(-60, InternalErrorCode.INTERNAL_ERROR))
        // Called twice with the same user and value; the expected list allows only one SESSION.
        tracker.registerSession("user-1", -60)
        tracker.registerSession("user-1", -60)
        tracker.track(ErrorCodeEvent(-60)) // queued after any second session event

        val events = trackedEvents(3)
        // The crypto event is missing because the plugin drops it, and rows come back in insertion
        // order.
        assertEquals(listOf("ERROR_CODE", "SESSION", "ERROR_CODE"), events.map { it.getString("event") })
        assertTrue(events[0].getJSONObject("properties").has("\$duration"))
    }
}
