/*
 * Checks the type and values that the filter and event classes expose. Filters keep their values
 * in params or numericParams, depending on the kind. Events are checked by looking for their last
 * value anywhere in properties, never by key.
 */
package app.ble

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FiltersAndEventsTest {
    @Test
    fun filtersGiveTheirTypeAndValues() {
        // An index filter puts its index in params and leaves numericParams empty.
        val index = IndexFilter(3)
        assertEquals(ParamsSource.Type.INDEX, index.type)
        assertEquals(3, index.params[IndexFilter.getIndexKey()])
        assertEquals(emptyMap<String, Number>(), index.numericParams)
        assertEquals(ParamsSource.Type.POSITIVE, PositiveFilter().type)
        // The positive and RSSI filters take no arguments and always report 1 and -1 under their
        // keys.
        assertEquals(1, PositiveFilter().numericParams[PositiveFilter.getPositiveKey()])
        assertEquals(ParamsSource.Type.RSSI, RssiFilter().type)
        assertEquals(-1, RssiFilter().numericParams[RssiFilter.getRssiKey()])
    }

    @Test
    fun eventsCarryTheirTypeAndValues() {
        // The property names are hidden strings, all "" here: only the last value of each event survives
        val code = InternalErrorCode.INTERNAL_ERROR
        // Each triple is an event, its expected type and the value that must survive. With an
        // error code that value is the code's name, and without one it is 0. For SessionErrorEvent
        // it is the last argument, -70.
        val events = listOf(
            Triple(ErrorCodeEvent(-70, code), Event.Type.ERROR_CODE, code.name),
            Triple(ErrorCodeEvent(-70), Event.Type.ERROR_CODE, 0),
            Triple(SessionErrorEvent(2, code, -70), Event.Type.SESSION_ERROR, -70),
            Triple(CryptoErrorEvent(-70, code), Event.Type.CRYPTO_ERROR, code.name),
            Triple(CryptoErrorEvent(-70), Event.Type.CRYPTO_ERROR, 0),
            Triple(KeyFailureEvent(listOf("a"), "b"), Event.Type.KEY_FAILURE, "b"),
        )
        for ((event, type, value) in events) {
            assertEquals(type, event.type)
            // Only containsValue can be used, because the keys cannot be told apart.
            assertTrue(event.properties.containsValue(value))
        }
    }
}
