/*
 * Filter of type INDEX whose single named parameter maps the companion's key to the given index.
 */
package app.ble

internal class IndexFilter(index: Int) : BaseFilter(
    ParamsSource.Type.INDEX,
    getIndexKey() to index
) {

    companion object {
        @JvmStatic
        fun getIndexKey() = indexKey
        private var indexKey = NetworkPrefix.decode(
            "",
            'h',
            '\u0004'
        )
        /**
         * This runs after the initializer above, so this is the key that getIndexKey returns and
         * that every IndexFilter uses.
         */
        init {
            indexKey = NetworkPrefix.decode(
                "",
                '[',
                '\u0000'
            )
        }
    }
}
