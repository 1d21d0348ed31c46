package app.ble

/** Takes a set-up AKE key; what it does with it is not known here, so it does nothing. */
object AkeKeyProcessor {
    fun process(key: AkeKey) {}
}
