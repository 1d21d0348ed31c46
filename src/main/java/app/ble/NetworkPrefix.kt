package app.ble

/** Hidden-string decoder: only the called signatures; returns its first argument unchanged. */
object NetworkPrefix {
    fun decode(encoded: String, a: Char, b: Char): String = encoded
    fun decodeExtended(encoded: String, a: Char, b: Char, c: Char): String = encoded
}
