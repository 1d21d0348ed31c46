/*
 * Covers the launch path: LauncherActivity's splash, the push-notification screen and its opt-in
 * dialog, the jump straight to the dashboard once opting in is saved, and the dashboard's first
 * state. Time is advanced with AppTest's idleFor; the splash shows no fragment after idleFor(2)
 * and the push screen after one more. answerPush walks the whole opt-in path on a fresh launch and
 * reports whether DashboardActivity was started, so one test can answer the dialog twice.
 */
package com.miviza.code.start

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.miviza.code.AppTest
import com.miviza.code.R
import com.miviza.code.help.Preferences
import com.miviza.code.ui.activities.LauncherActivity
import com.miviza.code.ui.activities.dashbaord.DashboardActivity
import com.miviza.code.ui.fragments.push_notification.PushNotificationFragment
import com.miviza.code.ui.fragments.verification.VerifyPhoneNumberFragment
import com.miviza.code.ui.side_menu.SideMenuItem
import com.miviza.code.ui.side_menu.SideMenuLayout
import com.miviza.code.ui.side_menu.SideMenuView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {

    private fun launch(): LauncherActivity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()

    private fun LauncherActivity.screen() = supportFragmentManager.findFragmentById(R.id.container)

    /**
     * Robolectric hands out each started intent once, so a second call after a hit returns false.
     */
    private fun Activity.startedDashboard() = shadowOf(this).nextStartedActivity?.component?.className == DashboardActivity::class.java.name

    /** After the splash: Next, then the dialog's button [which]; answers whether the dashboard was started. */
    private fun answerPush(which: Int): Boolean {
        val activity = launch()
        idleFor(3)
        activity.findViewById<TextView>(R.id.btnNext).performClick()
        // The dialog that the Next tap opened, cast to the framework AlertDialog to reach its
        // buttons.
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.push_notification_dialog_alert_title), shadowOf(dialog).title)
        dialog.getButton(which).performClick()
        idleFor(0)
        // Cleared so a second answerPush call sees only its own dialog.
        ShadowAlertDialog.reset()
        return activity.startedDashboard()
    }

    @Test
    fun splashShowsTheLauncherLayoutThenThePushScreen() {
        val activity = launch()
        // The launcher layout is the content root's first child and holds the container directly;
        // the second child of its first child shows the app name.
        val layout = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        assertEquals(layout, activity.findViewById<View>(R.id.container).parent)
        assertEquals(activity.getString(R.string.app_name), ((layout.getChildAt(0) as ViewGroup).getChildAt(1) as TextView).text)
        // No fragment before the delay ends: still none after idleFor(2), the push screen only
        // after idleFor(1) more.
        assertNull(activity.screen())
        idleFor(2)
        assertNull(activity.screen())
        idleFor(1)
        assertTrue(activity.screen() is PushNotificationFragment)
    }

    @Test
    fun splashTurnedDuringTheDelayStillMovesOn() {
        val controller = Robolectric.buildActivity(LauncherActivity::class.java).setup()
        idleFor(1)
        // Rebuilt partway into the delay, the new instance must still reach the push screen once
        // the delay has run out.
        controller.recreate()
        idleFor(3)
        assertTrue(controller.get().screen() is PushNotificationFragment)
    }

    @Test
    fun pushOptInDontAllowAsksAgainAllowSaves() {
        // Don't allow also starts the dashboard but saves nothing, so the next launch shows the
        // dialog again; Allow saves is_notification.
        assertTrue(answerPush(DialogInterface.BUTTON_NEGATIVE))
        assertFalse(Preferences.prefs!!.getBoolean("is_notification", false))
        assertTrue(answerPush(DialogInterface.BUTTON_POSITIVE))
        assertTrue(Preferences.prefs!!.getBoolean("is_notification", false))
    }

    @Test
    fun secondLaunchWithNotificationSavedGoesToDashboard() {
        // With opt-in saved, the launcher starts the dashboard and finishes without adding any
        // fragment.
        Preferences.prefs!!.saveValue("is_notification", true)
        val activity = launch()
        idleFor(3)
        assertTrue(activity.startedDashboard())
        assertTrue(activity.isFinishing)
        assertNull(activity.screen())
    }

    @Test
    fun dashboardOpensOnVerifyPhoneWithSideMenuAndAsksPermissions() {
        val activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is VerifyPhoneNumberFragment)
        val menu = activity.findViewById<SideMenuLayout>(R.id.drawer).menuView as SideMenuView
        val names = (0 until menu.adapter.count).mapNotNull { (menu.adapter.getItem(it) as? SideMenuItem)?.name }
        // A signed-out dashboard's menu has exactly these four entries, in this order.
        assertEquals(listOf("Search hotels", "Get my key", "Learn more", "Call support"), names)
        // The permission request is posted, not made during setup: none right after setup, then
        // one with request code 10 after idleFor(1).
        assertNull(shadowOf(activity).lastRequestedPermission)
        idleFor(1)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(10, asked.requestCode)
        // containsAll lets the request carry further permissions beyond these two.
        assertTrue(asked.requestedPermissions.toList().containsAll(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH)))
    }
}
