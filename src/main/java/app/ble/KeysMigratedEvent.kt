/*
 * A KEYS_MIGRATED event that carries the given key list as its single property.
 */
package app.ble

class KeysMigratedEvent(keys: List<String>) : BaseEvent(
    Event.Type.KEYS_MIGRATED,
    StringDecoder.decodeB("", '\u00f2', '\u0004') to keys
)
