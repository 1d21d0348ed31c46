package app.ble

/** A step of AnalyticsTracker's event chain: may drop, change or add events. */
interface EventPlugin {
    fun process(events: Iterable<Event>): Iterable<Event>
}
