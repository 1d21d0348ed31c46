/*
 * Holds the app's package name, version name, build number, SDK version and platform.
 */
package app.ble

class AppConfig(
    val packageName: String,
    val versionName: String,
    val buildNumber: Int,
    val sdkVersion: String,
    val platform: String
)
