/*
 * Filter of type RSSI with no named parameters and one numeric parameter fixed at -1.
 */
package app.ble

internal class RssiFilter : BaseFilter(
    ParamsSource.Type.RSSI
) {

    companion object {
        @JvmStatic
        fun getRssiKey() = rssiKey
        private var rssiKey = NetworkPrefix.decodeExtended(
            "",
            '\\',
            '\u00b8',
            '\u0001'
        )
        /**
         * This runs after the initializer above and replaces its value, so this is the key that
         * getRssiKey returns.
         */
        init {
            rssiKey = NetworkPrefix.decodeExtended(
                "",
                '\u0012',
                '\u00da',
                '\u0000'
            )
        }
    }

    /**
     * Overrides the base's empty map with the single entry of the key mapped to -1, built on each
     * read.
     */
    override val numericParams: Map<String, Number>
        get() = mapOf(getRssiKey() to -1)
}
