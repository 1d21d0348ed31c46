package strings

/** Hidden-string decoder: only the called signature; returns its first argument unchanged. */
object StringLookup {
    fun lookup(encoded: String, a: Char, b: Char): String = encoded
}
