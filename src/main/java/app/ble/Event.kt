package app.ble

/** An analytics event: its type (the event name) and its properties. */
interface Event {
    val type: Type
    val properties: Map<String, Any?>

    enum class Type {
        ERROR_CODE, SESSION_ERROR, CRYPTO_ERROR, SESSION, KEY_FAILURE, KEYS_MIGRATED;

        val eventName: String
            get() = name
    }
}
