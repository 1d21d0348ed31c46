/*
 * Wraps one event in a one-element list, the Iterable form that EventPlugin.process takes.
 */
package app.ble

object EventIterables {
    fun of(event: Event): Iterable<Event> = listOf(event)
}
