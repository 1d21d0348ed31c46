/*
 * Reads the device's Android ID from secure settings; the result may be null.
 */
package app.ble

import android.content.Context
import android.provider.Settings

object DeviceIdSource {
    fun deviceId(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
}
