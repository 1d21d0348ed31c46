/*
 * Describes a key item by the simple name of its runtime class.
 */
package app.ble

object KeyUtils {
    fun describe(key: KeyItem): String = key.javaClass.simpleName
}
