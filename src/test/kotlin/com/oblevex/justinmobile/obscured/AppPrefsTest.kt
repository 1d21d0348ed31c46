/*
 * Checks AppPrefs' stored settings on a bare Application under Robolectric, where each test starts
 * from empty shared preferences. It covers the time-zone choice and the registration id kept per
 * app version code. It also covers the first-run, terms and analytics flags and the two kinds of
 * reset.
 */
package com.oblevex.justinmobile.obscured

import android.app.Application
import android.content.Context
import com.oblevex.commons.TimeZones
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppPrefsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun timeZoneIsTheDeviceZoneOnlyWithLocalTimes() {
        val saved = TimeZone.getDefault()
        // The JVM default zone is global, so it is swapped only inside try and restored in finally
        // for the tests that follow.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        try {
            // With local times off, the result is TimeZones.DEFAULT whatever the device zone is;
            // turning them on makes it follow the device.
            assertEquals(TimeZones.DEFAULT, AppPrefs.getTimeZone(context))
            AppPrefs.setLocalTimesEnabled(context, true)
            assertEquals("Asia/Tokyo", AppPrefs.getTimeZone(context).id)
        } finally {
            TimeZone.setDefault(saved)
        }
    }

    @Test
    fun registrationIdIsKeptPerAppVersion() {
        assertFalse(AppPrefs.getRegistrationId(context).isPresent)
        // Saving an empty id leaves the id absent.
        AppPrefs.saveRegistrationId(context, "")
        assertFalse(AppPrefs.getRegistrationId(context).isPresent)

        AppPrefs.saveRegistrationId(context, "reg-1")
        assertEquals("reg-1", AppPrefs.getRegistrationId(context).get())

        // The package info is changed in place, so getRegistrationId next sees a versionCode
        // raised by one. An id saved under the older version is then treated as absent.
        val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
        info.versionCode = AppPrefs.getAppVersion(context) + 1
        assertFalse(AppPrefs.getRegistrationId(context).isPresent)
    }

    @Test
    fun firstRunTosAndAnalyticsFlags() {
        // The values read from empty preferences are first run true, terms not accepted and
        // analytics enabled.
        assertTrue(AppPrefs.isFirstRun(context))
        assertFalse(AppPrefs.isTosAccepted(context))
        assertTrue(AppPrefs.isAnalyticsEnabled(context))

        AppPrefs.setFirstRun(context, false)
        AppPrefs.setTosAccepted(context)
        assertFalse(AppPrefs.isFirstRun(context))
        assertTrue(AppPrefs.isTosAccepted(context))
    }

    @Test
    fun clearAllForgetsEverythingAndResetKeepsOnlyTos() {
        AppPrefs.setTosAccepted(context)
        AppPrefs.setFirstRun(context, false)
        AppPrefs.setLocalTimesEnabled(context, true)
        AppPrefs.saveRegistrationId(context, "reg-1")

        // resetKeepingTos puts first run, local times and the registration id back to their
        // empty-preference values but keeps the accepted terms.
        AppPrefs.resetKeepingTos(context)
        assertTrue(AppPrefs.isTosAccepted(context))
        assertTrue(AppPrefs.isFirstRun(context))
        assertFalse(AppPrefs.isLocalTimesEnabled(context))
        assertFalse(AppPrefs.getRegistrationId(context).isPresent)

        // clearAll removes the accepted terms as well, so a reset afterwards has nothing to keep.
        AppPrefs.clearAll(context)
        assertFalse(AppPrefs.isTosAccepted(context))
        AppPrefs.resetKeepingTos(context)
        assertFalse(AppPrefs.isTosAccepted(context))
    }
}
