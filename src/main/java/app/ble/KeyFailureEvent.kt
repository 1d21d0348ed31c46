/*
 * Builds a key-failure event carrying the keys migrated so far and the key that failed.
 */
package app.ble

class KeyFailureEvent(keys: List<String>, failureKey: String) : BaseEvent(
    Event.Type.KEY_FAILURE,
    StringDecoder.decodeB("", '\u00f2', '\u0004') to keys,
    StringDecoder.decodeB("", '\'', '\u0004') to failureKey
) {
    companion object {
        @JvmField
        val label: String = StringDecoder.decodeA("", '#', '\u001E', '\u0002')
    }
}
