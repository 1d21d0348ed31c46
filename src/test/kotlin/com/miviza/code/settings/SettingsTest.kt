/*
 * Tests the settings screen, opened from the side menu after sign-in. The first tests show and
 * update the guest's name and email against the test backend, check the validation and no-network
 * messages, and check the layout once the device holds a key and has no auth token. The remaining
 * tests draw on PatternLockView with synthetic touch events to set and confirm a pattern lock,
 * switch it off, unlock a new start with it, and reach the recovery code after too many wrong
 * patterns. The preference keys pattern_sha, is_pattern_enabled and recovery_code are read
 * directly to check what was stored.
 */
package com.miviza.code.settings

import android.content.Context
import android.net.ConnectivityManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.miviza.code.AppTest
import com.miviza.code.R
import com.miviza.code.help.Preferences
import com.miviza.code.help.singleton.GetBooking
import com.miviza.code.help.utils.Constants
import com.miviza.code.ui.activities.dashbaord.DashboardActivity
import com.miviza.code.ui.fragments.home_screen.HomeScreenFragment
import com.miviza.code.ui.fragments.settings.SettingsFragment
import com.miviza.code.ui.pattern.ConfirmPatternFragment
import com.miviza.code.ui.pattern.PatternLockView
import com.miviza.code.ui.pattern.PatternLoginFragment
import com.miviza.code.ui.pattern.RecoveryPinFragment
import com.miviza.code.ui.pattern.SetPatternFragment
import com.miviza.code.ui.side_menu.SideMenuItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {
    /**
     * The phone number every test signs in with before it opens settings.
     */
    private val alice = "+15551230001"
    /**
     * A getter, so each use reads the current Preferences.prefs; the !! throws if it is not set.
     */
    private val prefs get() = Preferences.prefs!!
    /**
     * Cells are numbered 0 to 8 row by row: first runs across the top row, then down the right
     * column.
     */
    private val first = listOf(0, 1, 2, 5, 8)
    /**
     * A different sequence, used as the wrong pattern and as the replacement pattern.
     */
    private val second = listOf(6, 4, 2, 1)

    @Before
    fun freshProcess() {
        Constants.IS_CREATE_SESSION_ALREADY_HIT = false
        GetBooking.getInstance().booking = null
    }

    /**
     * setup moves the activity through create, start and resume, so the container has its first
     * fragment on return.
     */
    private fun start(): ActivityController<DashboardActivity> = Robolectric.buildActivity(DashboardActivity::class.java).setup()

    private fun DashboardActivity.screen(): Fragment? = supportFragmentManager.findFragmentById(R.id.container)

    /** Signs in, starts the app, waits for the booking and opens Settings from the side menu. */
    private fun openSettings(): ActivityController<DashboardActivity> {
        signIn(alice)
        val controller = start()
        val activity = controller.get()
        assertTrue(idleUntil { GetBooking.getInstance().booking != null })
        val menu = activity.findViewById<ListView>(R.id.sideMenuView)
        // The position is found by the item's name, so changes to the menu order do not break the
        // lookup; first throws if there is no Settings item.
        val position = (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as? SideMenuItem)?.name == "Settings" }
        // With a null view, the ListView still calls its item click listener for this position.
        menu.performItemClick(null, position, position.toLong())
        assertTrue(idleUntil { activity.screen() is SettingsFragment })
        return controller
    }

    private fun DashboardActivity.view(id: Int): View = screen()!!.requireView().findViewById(id)

    /** Draws [cells] (0..8, row by row) on the current screen's pattern view. */
    private fun DashboardActivity.draw(cells: List<Int>) {
        val v = view(R.id.patternView) as PatternLockView
        // The cell size is one third of the shorter side, measured from the view's top-left
        // corner. For example, a 300 px side gives a size of 100, and cell 5 (row 1, column 2) is
        // touched at (250, 150).
        val size = minOf(v.width, v.height) / 3f
        // A size of zero means the view is not laid out, and every touch would land at the origin.
        assertTrue(size > 0)
        fun touch(action: Int, cell: Int) = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
            size * (cell % 3 + 0.5f), size * (cell / 3 + 0.5f), 0).also { v.dispatchTouchEvent(it); it.recycle() }
        touch(MotionEvent.ACTION_DOWN, cells[0])
        cells.drop(1).forEach { touch(MotionEvent.ACTION_MOVE, it) }
        touch(MotionEvent.ACTION_UP, cells.last())
        idleUntil { true }
    }

    private fun DashboardActivity.text(id: Int) = (view(id) as TextView).text.toString()

    private fun message(): String? = ShadowAlertDialog.getLatestAlertDialog()?.let {
        shadowOf(it).message?.toString()
    }.also { ShadowAlertDialog.reset() }

    /** Settings' switch, then the pattern drawn and confirmed. */
    private fun DashboardActivity.setPattern(cells: List<Int>) {
        view(R.id.toggleBtnLock).performClick()
        assertTrue(idleUntil { screen() is SetPatternFragment })
        draw(cells)
        assertTrue(idleUntil { screen() is ConfirmPatternFragment })
        draw(cells)
        assertTrue(idleUntil { screen() is SettingsFragment })
    }

    @Test
    fun settingsShowsTheGuestAndUpdatesIt() {
        val activity = openSettings().get()
        assertEquals("Alice Walker", activity.text(R.id.edtGuestName))
        assertEquals("alice@mail.example", activity.text(R.id.edtEmail))
        assertEquals(View.VISIBLE, activity.view(R.id.imgBack).visibility)
        assertEquals(View.GONE, activity.view(R.id.imgDrawerIcon).visibility)

        (activity.view(R.id.edtGuestName) as EditText).setText("Alicia  Mae Walker")
        (activity.view(R.id.edtEmail) as EditText).setText("alicia@mail.example")
        activity.view(R.id.btnUpdate).performClick()
        assertTrue(idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null })
        assertEquals("Your profile has been updated", message())
        // Reads the guest back from the backend with the stored sdk_token, so the check does not
        // rely on the screen's own state.
        val guest = request("GET", "api/sdk/guest/v2/session", prefs.getString("sdk_token", ""), null).getAsJsonObject("data").getAsJsonObject("guest")
        // The typed name splits at the first space, and the double space is dropped from the
        // backend's fields, while guest_name in preferences keeps the text exactly as typed.
        assertEquals(listOf("Alicia", "Mae Walker"), listOf("first_name", "last_name").map { guest.get(it).asString })
        assertEquals("alicia@mail.example", guest.get("email").asString)
        assertEquals("Alicia  Mae Walker", prefs.getString("guest_name", ""))
    }

    @Test
    fun settingsChecks() {
        val controller = openSettings()
        val activity = controller.get()
        val res = activity.resources
        val name = activity.view(R.id.edtGuestName) as EditText
        val email = activity.view(R.id.edtEmail) as EditText
        val update = { activity.view(R.id.btnUpdate).performClick() }
        // A blank name is rejected before the email is checked.
        name.setText(" "); update()
        assertEquals(res.getString(R.string.please_enter_guest_share_name), message())
        name.setText("Alice Walker"); email.setText("alice@"); update()
        assertEquals(res.getString(R.string.please_enter_valid_email), message())
        // Removing the active network leaves name and email valid, so the only message left is
        // no_internet.
        shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        update()
        assertEquals(res.getString(R.string.no_internet), message())

        prefs.saveValue("device_have_key", true)
        prefs.saveValue("auth_token", "") // as a sign-in on another device leaves it
        // Pause and resume make the screen check its state again: with a key and no auth token, it
        // hides the guest fields and shows the drawer icon instead of back.
        controller.pause().resume()
        assertEquals(View.GONE, activity.view(R.id.layoutGuest).visibility)
        assertEquals(View.VISIBLE, activity.view(R.id.imgDrawerIcon).visibility)
        assertEquals(View.GONE, activity.view(R.id.imgBack).visibility)
    }

    @Test
    fun patternLockIsSetConfirmedAndSwitchedOff() {
        val activity = openSettings().get()
        activity.view(R.id.txtLockType).performClick()
        assertTrue(idleUntil { activity.screen() is SetPatternFragment })
        activity.draw(first)
        assertTrue(idleUntil { activity.screen() is ConfirmPatternFragment })
        activity.draw(second)
        // After a mismatch the screen stays on confirm and nothing is enabled yet.
        assertEquals(activity.getString(R.string.pattern_mismatch), activity.text(R.id.txtPatternMsg))
        assertFalse(prefs.getBoolean("is_pattern_enabled", false))
        activity.draw(first)
        assertTrue(idleUntil { activity.screen() is SettingsFragment })
        val sha = prefs.getString("pattern_sha", "")!!
        // A hash is stored, and it does not contain the pattern's cells as plain digits.
        assertTrue(sha.isNotEmpty() && !sha.contains(first.joinToString("")))
        assertTrue(prefs.getBoolean("is_pattern_enabled", false))
        val code = prefs.getString("recovery_code", "")!!
        // The dialog shown after setting the pattern includes the stored recovery code.
        assertTrue(message()!!.contains(code) && code.isNotEmpty())
        val switch = activity.view(R.id.toggleBtnLock) as SwitchCompat
        assertTrue(switch.isChecked)

        switch.performClick()
        assertFalse(prefs.getBoolean("is_pattern_enabled", true))
        assertEquals("", prefs.getString("pattern_sha", ""))
        // The default "x" shows the key is stored as an empty string, not removed.
        assertEquals("", prefs.getString("recovery_code", "x"))
    }

    @Test
    fun patternLoginOpensTheStartScreen() {
        openSettings().get().setPattern(first)
        val activity = start().get()
        // With a pattern enabled, a new activity opens on the pattern login straight after setup.
        assertTrue(activity.screen() is PatternLoginFragment)
        activity.draw(first)
        assertTrue(idleUntil { activity.screen() is HomeScreenFragment })
    }

    @Test
    fun wrongPatternsLeadToTheRecoveryCode() {
        openSettings().get().setPattern(first)
        val oldSha = prefs.getString("pattern_sha", "")
        val activity = start().get()
        activity.draw(second)
        // One wrong pattern leaves PATTERN_COUNT - 1 tries, and that count is shown in the
        // message.
        assertEquals(activity.getString(R.string.wrong_pattern, Constants.PATTERN_COUNT - 1), activity.text(R.id.txtPatternMsg))
        // PATTERN_COUNT wrong draws in all lead to the recovery screen.
        repeat(Constants.PATTERN_COUNT - 1) { activity.draw(second) }
        assertTrue(idleUntil { activity.screen() is RecoveryPinFragment })

        val code = activity.view(R.id.edtRecoveryCode) as EditText
        // A code that is not the stored one shows wrong_recovery_code and stays on the screen.
        code.setText("00000000")
        activity.view(R.id.btnRecover).performClick()
        assertEquals(activity.getString(R.string.wrong_recovery_code), activity.text(R.id.txtRecoveryMsg))
        code.setText(prefs.getString("recovery_code", ""))
        activity.view(R.id.btnRecover).performClick()
        assertTrue(idleUntil { activity.screen() is SetPatternFragment })
        activity.draw(second)
        assertTrue(idleUntil { activity.screen() is ConfirmPatternFragment })
        activity.draw(second)
        assertTrue(idleUntil { activity.screen() is HomeScreenFragment })
        // Setting a new pattern replaces the stored hash, and the lock stays enabled.
        assertNotEquals(oldSha, prefs.getString("pattern_sha", ""))
        assertTrue(prefs.getBoolean("is_pattern_enabled", false))
    }
}
