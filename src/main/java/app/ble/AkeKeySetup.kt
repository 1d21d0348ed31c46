/*
 * Runs one step on the setup key, then hands it, cast to AkeKey, to AkeKeyProcessor.
 */
package app.ble

import com.assaabloy.mobilekeys.api.tsm.SetupAkeKey

fun setupAkeKey(key: SetupAkeKey) {
    key.b043A043Aкк043Aк()
    AkeKeyProcessor.process(key as AkeKey)
}
