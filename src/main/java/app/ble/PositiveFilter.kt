/*
 * Filter of type POSITIVE with no named parameters and one numeric parameter fixed at 1.
 */
package app.ble

internal class PositiveFilter : BaseFilter(
    ParamsSource.Type.POSITIVE
) {

    companion object {
        @JvmStatic
        fun getPositiveKey() = positiveKey
        private var positiveKey = NetworkPrefix.decodeExtended(
            "",
            '\u0004',
            '\u00bb',
            '\u0003'
        )
        /**
         * Companion initializers and init blocks run in order, so this value replaces the
         * initializer's value and is what getPositiveKey returns.
         */
        init {
            positiveKey = NetworkPrefix.decode(
                "",
                's',
                '\u0001'
            )
        }
    }

    /**
     * Overrides the base's empty map, and a new map is built on each read.
     */
    override val numericParams: Map<String, Number>
        get() = mapOf(getPositiveKey() to 1)
}
