/*
 * An analytics sink: it tracks and times events, and registers session, default and user
 * properties.
 */
package app.ble

interface Tracker {
    fun track(event: Event)
    fun timeEvent(type: Event.Type)
    fun registerSession(mixpanelId: String, rssi: Int)
    fun registerDefaultProperties()
    fun registerUserProperties(mixpanelId: String)
}
