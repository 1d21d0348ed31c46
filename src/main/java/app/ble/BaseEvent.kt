/*
 * An Event whose properties map is built from the given pairs, with a later pair replacing an
 * earlier one that has the same key.
 */
package app.ble

open class BaseEvent(
    override val type: Event.Type,
    vararg properties: Pair<String, Any?>
) : Event {
    override val properties = mapOf(*properties)
}
