package app.ble

/** Where KeyMigrationTask reports its events. */
interface TrackingSink {
    fun record(event: Event)
}
