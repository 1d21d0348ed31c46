package com.miviza.code.ui.fragments.key_active

import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.miviza.code.AppTest
import com.miviza.code.R
import com.miviza.code.help.singleton.GetBooking
import com.miviza.code.help.utils.Constants
import com.miviza.code.ui.activities.dashbaord.DashboardActivity
import lock.LockModules
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowView

/** Base of the key screen's tests: a guest signed in (tokens saved as the app saves them), the app opened on
 *  DashboardActivity, and the key screen reached by "Get my key". */
abstract class KeyScreenTest : AppTest() {
    lateinit var controller: ActivityController<DashboardActivity>
    val activity: DashboardActivity get() = controller.get()
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun freshProcess() {
        // view animations run as on a phone (when drawn): Robolectric's own stepping of the key screen's endless
        // animations would keep idle() busy for ever
        ShadowView.setUseRealViewAnimations(true)
        LockModules.reset()
        GetBooking.instance.booking = null
        Constants.NOTIFICATION_TYPE = "0"
        Constants.IS_CREATE_SESSION_ALREADY_HIT = false
    }

    fun prefs() = app.getSharedPreferences("auberge_prefs", Context.MODE_PRIVATE)

    fun startApp() {
        controller = Robolectric.buildActivity(DashboardActivity::class.java).setup()
    }

    /** Opens the app (home screen, as no key is on the phone yet) and taps "Get my key". */
    fun openKeyScreen() {
        startApp()
        idleUntil { current() != null }
        current()!!.requireView().findViewById<View>(co.miviza.aubergeDeIles.R.id.imgGetMyKey).performClick()
        activity.supportFragmentManager.executePendingTransactions()
    }

    /** The key screen, with the room's key on the phone. */
    fun keyScreenWithKey(): KeyActiveFragment {
        openKeyScreen()
        assertTrue(idleUntil { prefs().getBoolean("device_have_key", false) })
        return keyScreen()
    }

    fun keyScreen() = activity.supportFragmentManager.fragments.filterIsInstance<KeyActiveFragment>().single()

    fun current(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.container)

    fun view(id: Int): View = keyScreen().requireView().findViewById(id)

    fun text(id: Int) = (view(id) as TextView).text.toString()

    fun click(id: Int) {
        view(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Shown on top after a tap; taken off again with [back]. */
    inline fun <reified T : Fragment> opened(): T {
        assertTrue(idleUntil { current() is T })
        return current() as T
    }

    /** A side menu item, shown before any reply is handled (0 "Search hotels" covers the key screen; with a key
     *  on the phone 1 is "My key" and 2 "Settings"). */
    fun pickFromMenu(position: Int) {
        activity.findViewById<ListView>(R.id.sideMenuView).performItemClick(null, position, position.toLong())
        activity.supportFragmentManager.executePendingTransactions()
    }

    fun sideMenuLockMode() = activity.findViewById<DrawerLayout>(R.id.drawer).getDrawerLockMode(GravityCompat.START)

    fun back() {
        activity.supportFragmentManager.popBackStackImmediate()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun lastDialogMessage(): String? =
        ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }
}
