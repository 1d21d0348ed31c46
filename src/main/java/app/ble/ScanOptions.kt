/*
 * Returns a new, empty Settings instance on each call.
 */
package app.ble

class ScanOptions {
    fun build(): ReaderConnectionParams.Settings = ReaderConnectionParams.Settings()
}
