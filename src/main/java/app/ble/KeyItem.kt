package app.ble

/** A stored key that KeyMigrationTask may have to move to the current format. */
interface KeyItem {
    fun persist(): Status

    enum class Status { NOT_REQUIRED, MIGRATED, FAILED }
}
