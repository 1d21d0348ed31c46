/*
 * A SESSION event that carries the given RSSI as its single property.
 */
package app.ble

class SessionEvent(rssi: Int) : BaseEvent(
    Event.Type.SESSION,
    StringDecoder.decodeB("", 'a', '\u00b8', '\u0002') to rssi
)
