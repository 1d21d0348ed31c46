/*
 * Checks that the library's two Bluetooth notification string ids resolve to entries with the same
 * names, and that the title's text is "Bluetooth door key".
 */
package com.zallania.alv2lib

import android.app.Application
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RTest {
    @Test
    fun notificationIdsNameTheBluetoothStrings() {
        val res = RuntimeEnvironment.getApplication().resources
        assertEquals("ble_notify_title", res.getResourceEntryName(R.string.ble_notify_title))
        assertEquals("ble_notify_message", res.getResourceEntryName(R.string.ble_notify_message))
        assertEquals("Bluetooth door key", res.getString(R.string.ble_notify_title))
    }
}
