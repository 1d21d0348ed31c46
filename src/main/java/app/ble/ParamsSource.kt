package app.ble

/** Named values a filter contributes, by filter type. */
interface ParamsSource {
    val type: Type
    val params: Map<String, Any?>
    val numericParams: Map<String, Number>

    enum class Type { INDEX, POSITIVE, RSSI }
}
