/*
 * Holds a filter's type and its named parameters. If a name repeats, the last pair wins, and the
 * numeric parameters stay empty.
 */
package app.ble

internal open class BaseFilter(
    override val type: ParamsSource.Type,
    vararg params: Pair<String, Any?>
) : ParamsSource {
    override val params = mapOf(*params)
    override val numericParams: Map<String, Number>
        get() = emptyMap()
}
