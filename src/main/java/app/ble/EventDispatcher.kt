package app.ble

/** The last link of AnalyticsTracker's event chain: hands each event to Mixpanel. */
class EventDispatcher(private val tracker: AnalyticsTracker) : (Event) -> Unit {
    override fun invoke(event: Event) {
        tracker.mixpanel.trackMap(event.type.eventName, event.properties)
    }
}
