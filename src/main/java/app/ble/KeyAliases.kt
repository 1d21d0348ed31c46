package app.ble

object KeyAliases {
    /** The key-store aliases SecureKeyStorage keeps its keys under. */
    enum class Alias {
        KEY;

        fun next(): Alias = values()[(ordinal + 1) % values().size]

        companion object {
            fun fromName(name: String?, fallback: Alias): Alias = values().firstOrNull { it.name == name } ?: fallback
        }
    }
}
