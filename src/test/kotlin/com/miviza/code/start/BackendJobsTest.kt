/*
 * Checks two requests DashboardActivity makes when it starts, against the AppTest backend: the
 * version check and storing a default hotel when none is stored. The version test takes the
 * activity's DashBoardModel from ViewModelProvider, which gives the instance bound to that
 * activity, and waits for its version reply before asserting that nothing was started.
 */
package com.miviza.code.start

import androidx.lifecycle.ViewModelProvider
import com.miviza.code.AppTest
import com.miviza.code.help.Preferences
import com.miviza.code.ui.activities.UpdateAppActivity
import com.miviza.code.ui.activities.dashbaord.DashBoardModel
import com.miviza.code.ui.activities.dashbaord.DashboardActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackendJobsTest : AppTest() {

    private fun dashboard(): DashboardActivity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()

    @Test
    fun versionCheckOpensUpdateOnlyForANewerServerVersion() {
        // 1.0.0 is treated as not newer than the app, 1.0.1 as newer: only then is the dashboard
        // finished and UpdateAppActivity started.
        backend.setVersion("1.0.0")
        val same = dashboard()
        val model = ViewModelProvider(same).get(DashBoardModel::class.java)
        // Waiting for the reply first gives the null check meaning; checked sooner, it would pass
        // before the response could act.
        assertTrue(idleUntil { model.updateVersionResponse.value != null })
        assertNull(shadowOf(same).nextStartedActivity)
        assertFalse(same.isFinishing)

        backend.setVersion("1.0.1")
        val updated = dashboard()
        assertTrue(idleUntil { updated.isFinishing })
        assertEquals(UpdateAppActivity::class.java.name, shadowOf(updated).nextStartedActivity.component?.className)
    }

    @Test
    fun withNoHotelStoredTheFirstHotelOfCountry38IsStoredAndCached() {
        dashboard()
        val prefs = Preferences.prefs!!
        // The hotel reply is stored as JSON text under lodge_info, and its id under hotel_id.
        assertTrue(idleUntil { !prefs.getString("lodge_info", "").isNullOrEmpty() })
        assertEquals(1, prefs.getInt("hotel_id", 0))
        val data = JSONObject(prefs.getString("lodge_info", "")!!).getJSONObject("data")
        assertEquals(1, data.getInt("id"))
        assertEquals("Harbor View Hotel", data.getString("name"))
    }
}
