package app.ble

/**
 * Hidden-string decoder: only the called signatures. Nothing is decoded here; each returns its first
 * argument unchanged, so code that needs a decoded value fails (see README, "app.ble").
 */
object StringDecoder {
    fun decode(encoded: String, a: Char, b: Char, c: Char = '\u0000'): String = encoded
    fun decodeA(encoded: String, a: Char, b: Char, c: Char = '\u0000'): String = encoded
    fun decodeB(encoded: String, a: Char, b: Char, c: Char = '\u0000'): String = encoded
}
