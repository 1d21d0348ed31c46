/*
 * Drives DashboardActivity against the backend that AppTest starts before each test, which happens
 * before freshProcess because JUnit runs the superclass's @Before first. A test sets the guest's
 * state with signIn or by saving preference flags, builds a new activity with start(), and waits
 * with settle until the replies it needs have been saved. It then checks the fragment in
 * R.id.container, the side menu entries, the activities started, or the notifications posted.
 * Preferences carry over within a test, so each start() sees everything saved before it;
 * freshProcess and closeLoader reset the process-wide state around each test.
 */
package com.miviza.code.dashboard

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.miviza.code.AppTest
import com.miviza.code.R
import com.miviza.code.help.Preferences
import com.miviza.code.help.singleton.GetBooking
import com.miviza.code.help.utils.Constants
import com.miviza.code.help.utils.Utilities
import com.miviza.code.ui.activities.UpdateAppActivity
import com.miviza.code.ui.activities.dashbaord.DashboardActivity
import com.miviza.code.ui.fragments.WebView
import com.miviza.code.ui.fragments.expired.ExpireScreenFragment
import com.miviza.code.ui.fragments.home_screen.HomeScreenFragment
import com.miviza.code.ui.fragments.hotel_detail.HotelDetailFragment
import com.miviza.code.ui.fragments.key_active.KeyActiveFragment
import com.miviza.code.ui.fragments.settings.SettingsFragment
import com.miviza.code.ui.fragments.share_key.ShareKeyFragment
import com.miviza.code.ui.fragments.verification.VerifyPhoneNumberFragment
import com.miviza.code.ui.pattern.PatternLoginFragment
import com.miviza.code.ui.side_menu.SideMenuItem
import com.pusher.pushnotifications.PushNotifications
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DashboardTest : AppTest() {
    private val prefs get() = Preferences.prefs!!

    /** Process-wide values a fresh start of the app would have. */
    @Before
    fun freshProcess() {
        // These values are process-wide and would otherwise keep what an earlier test set.
        Constants.NOTIFICATION_TYPE = "0"
        Constants.IS_CREATE_SESSION_ALREADY_HIT = false
        GetBooking.instance.booking = null
        ShadowChoreographer.setPaused(true) // the key screen's endless animations would keep idle() busy
    }

    /**
     * Each call builds a new activity, so it reads the preferences as they stand at that moment.
     */
    private fun start(): ActivityController<DashboardActivity> =
        Robolectric.buildActivity(DashboardActivity::class.java).setup()

    /** [idleUntil], moving the clock a frame each round: layout passes (and the messages they hold back) run. */
    private fun settle(done: () -> Boolean) = idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); done() }

    /**
     * null while the container holds no fragment.
     */
    private fun DashboardActivity.screen(): Fragment? = supportFragmentManager.findFragmentById(R.id.container)

    private fun DashboardActivity.menu(): ListView = findViewById(R.id.sideMenuView)

    /**
     * Adapter entries that are not SideMenuItem, or that have no name, are skipped.
     */
    private fun DashboardActivity.menuNames(): List<String?> =
        (0 until menu().adapter.count).mapNotNull { (menu().adapter.getItem(it) as? SideMenuItem)?.name }

    private fun DashboardActivity.clickMenu(name: String) {
        // The name must be in the menu; otherwise indexOf gives -1 and the click goes to position
        // -1.
        val position = menuNames().indexOf(name)
        menu().performItemClick(null, position, position.toLong())
        // settle { true } runs one round, enough for the fragment transaction the click starts to
        // be applied.
        settle { true }
    }

    /**
     * Unlike StartApp's helper, this one includes hidden views and blank texts.
     */
    private fun texts(v: View): List<String> = when {
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    /**
     * Only an exact match of a whole text counts.
     */
    private fun DashboardActivity.shows(text: String) = texts(window.decorView).contains(text)

    /** The activity [action] starts. */
    private fun started(action: () -> Unit): Intent? {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Drains the activities started earlier, so only those started by action are seen.
        while (app.nextStartedActivity != null) continue
        action()
        // Permission requests are also recorded as started activities and are skipped. The last
        // other one is returned, or null if there is none.
        return generateSequence { app.nextStartedActivity }.lastOrNull { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }
    }

    @After
    fun closeLoader() = Utilities.hideLoader() // a loader left open would be closed in the next test, on a looper gone by then

    @Test
    fun sideMenuItemsFollowTheGuestsState() {
        // A guest who is not signed in is offered Get my key and no Settings.
        val guest = listOf("Search hotels", "Get my key", "Learn more", "Call support")
        assertEquals(guest, start().get().menuNames())

        signIn("+15551230001", session = false)
        val signedIn = listOf("Search hotels", "Settings", "Learn more", "Call support")
        val noSession = start().get()
        assertEquals(signedIn, noSession.menuNames())
        // The activity fetches the session token on its own. The menu is the same before and after
        // it arrives.
        assertTrue(settle { prefs.getString("sdk_token", "") != "" })
        assertEquals(signedIn, noSession.menuNames())
        assertEquals(signedIn, start().get().menuNames())

        prefs.saveValue("device_have_key", true)
        // device_have_key adds My key as the second entry.
        assertEquals(listOf("Search hotels", "My key", "Settings", "Learn more", "Call support"), start().get().menuNames())

        prefs.saveValue("device_have_key", false)
        prefs.saveValue("sdk_token", "")
        val stale = prefs.getString("auth_token", "")
        // Signing in again makes the saved older token stale. The activity then clears auth_token,
        // and the menu loses Settings without getting Get my key back.
        signIn("+15551230001", session = false) // a sign-in on another device ends this one
        prefs.saveValue("auth_token", stale)
        val signedOut = start().get()
        assertTrue(settle { prefs.getString("auth_token", "") == "" })
        assertEquals(listOf("Search hotels", "Learn more", "Call support"), signedOut.menuNames())
    }

    @Test
    fun sideMenuItemsOpenTheirScreens() {
        val newUser = start().get()
        // Waits for lodge_info to be saved before the rows are drawn again.
        assertTrue(settle { prefs.getString("lodge_info", "") != "" })
        val menu = newUser.menu()
        menu.invalidateViews() // the rows drawn again
        settle { true }
        newUser.clickMenu("Get my key")
        assertTrue(newUser.screen() is VerifyPhoneNumberFragment)
        // Only the clicked row is marked selected.
        assertEquals(listOf("Get my key"), (0 until menu.childCount).map { menu.getChildAt(it) }.filter { it.isSelected }.flatMap { texts(it) })
        newUser.clickMenu("Search hotels")
        assertTrue(newUser.screen() is HotelDetailFragment)
        // Call support opens no fragment; it starts an activity with a tel: URI.
        assertEquals("tel:+16175550100", started { newUser.clickMenu("Call support") }?.data.toString())
        newUser.clickMenu("Learn more")
        assertTrue(newUser.screen() is WebView)
        // While the Learn more page is shown, the drawer is locked closed.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
            newUser.findViewById<DrawerLayout>(R.id.drawer).getDrawerLockMode(GravityCompat.START))
        for ((link, page) in listOf("Privacy policy" to "policy.html", "Terms of use" to "terms.html")) {
            // The footer is the adapter's last view; clicking each link opens a WebView fragment
            // whose url argument is the bundled asset page.
            val footer = newUser.menu().let { it.adapter.getView(it.adapter.count - 1, null, it) }
            ArrayList<View>().also { footer.findViewsWithText(it, link, View.FIND_VIEWS_WITH_TEXT) }.single().performClick()
            settle { true }
            assertEquals("file:///android_asset/$page", newUser.screen()?.arguments?.getString("url"))
        }

        signIn("+15551230001")
        prefs.saveValue("device_have_key", true)
        val guest = start().get()
        assertTrue(settle { prefs.getBoolean("have_key", false) }) // the key screen has its booking
        guest.clickMenu("Settings")
        assertTrue(guest.screen() is SettingsFragment)
        prefs.saveValue("guest_email", "")
        guest.clickMenu("My key")
        assertTrue(settle { prefs.getString("guest_email", "") != "" }) // the session's reply has arrived
        assertTrue(guest.screen() is KeyActiveFragment)
    }

    @Test
    fun startScreenFollowsTheSavedState() {
        // Each saved state overrides the ones before it. No token gives phone verification; an
        // auth token alone gives hotel details; a session gives the home screen; a key gives the
        // key screen; a pattern gives the pattern login; the expire flag wins over all of them.
        assertTrue(start().get().screen() is VerifyPhoneNumberFragment)
        signIn("+15551230001", session = false)
        assertTrue(start().get().screen() is HotelDetailFragment)
        signIn("+15551230001")
        assertTrue(start().get().screen() is HomeScreenFragment)
        prefs.saveValue("device_have_key", true)
        assertTrue(start().get().screen() is KeyActiveFragment)
        prefs.saveValue("is_pattern_enabled", true)
        assertTrue(start().get().screen() is PatternLoginFragment)
        prefs.saveValue("expire_dilog_visible", true)
        assertTrue(start().get().screen() is ExpireScreenFragment)
    }

    @Test
    fun backRules() {
        val root = start()
        // The first back press only shows the exit hint and leaves the activity running.
        root.get().onBackPressed()
        idleFor(1)
        assertTrue(root.get().shows("Press back again to exit"))
        assertFalse(root.get().isFinishing)
        Thread.sleep(1600)
        // After the pause, one press no longer finishes the activity; it starts a new round, and
        // the next press finishes it.
        root.get().onBackPressed()
        assertFalse(root.get().isFinishing)
        root.get().onBackPressed()
        assertTrue(root.get().isFinishing)

        prefs.saveValue("expire_dilog_visible", true)
        val expired = start().get()
        // On the expire screen, back clears expire_dilog_visible, finishes the activity and starts
        // a new DashboardActivity with FLAG_ACTIVITY_CLEAR_TASK.
        val fresh = started { expired.onBackPressed() }!!
        assertTrue(expired.isFinishing)
        assertFalse(prefs.getBoolean("expire_dilog_visible", true))
        assertEquals(DashboardActivity::class.java.name, fresh.component?.className)
        assertTrue(fresh.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)

        prefs.saveValue("expire_dilog_visible", true)
        prefs.saveValue("is_from_feedback", true)
        val afterFeedback = start().get()
        // After feedback, back goes to hotel details instead of restarting, and clears
        // is_from_feedback.
        afterFeedback.onBackPressed()
        settle { true }
        assertTrue(afterFeedback.screen() is HotelDetailFragment)
        assertFalse(prefs.getBoolean("is_from_feedback", false))

        signIn("+15551230005") // key not issued yet, and no last name: the booking opens the key screen
        val noKey = start().get()
        // The key screen opens while have_key is still false, and back from it leads to the home
        // screen.
        assertTrue(settle { noKey.screen() is KeyActiveFragment && !prefs.getBoolean("have_key", true) })
        noKey.onBackPressed()
        settle { true }
        assertTrue(noKey.screen() is HomeScreenFragment)
    }

    @Test
    fun updateScreenOpensTheStorePage() {
        val update = Robolectric.buildActivity(UpdateAppActivity::class.java).setup().get()
        assertTrue(texts(update.window.decorView).contains("Update needed"))
        update.findViewById<View>(R.id.btnUpdateApp).performClick()
        val store = shadowOf(update).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=${update.packageName}", store.data.toString())
    }

    @Test
    fun endedStayShowsExpireScreenAndAsksForFeedback() {
        val token = signIn("+15551230001")
        val dashboard = start()
        // Waits for review_url to be saved, since the expire screen's button depends on it.
        assertTrue(settle { prefs.getString("review_url", "") != "" })
        // The checkout goes straight to the backend. Pausing and resuming makes the activity ask
        // again and find the stay ended.
        request("POST", "guest/v5/guests/checkout", token, "{}")
        dashboard.pause().resume()
        assertTrue(settle { dashboard.get().screen() is ExpireScreenFragment })
        // One more round lets the expire screen's texts reach the laid-out views.
        settle { true }
        val screen = dashboard.get()
        assertTrue(screen.shows("Thanks for your stay"))
        assertTrue(screen.shows("Your key has expired. We would love to hear about your stay."))
        assertTrue(prefs.getBoolean("expire_dilog_visible", false))
        // The click both starts the review page and saves is_from_feedback, so the wait sits
        // inside the action.
        val review = started {
            screen.findViewById<View>(R.id.btnExpire).performClick()
            assertTrue(settle { prefs.getBoolean("is_from_feedback", false) })
        }!!
        assertEquals("https://reviews.harborview.example/write", review.data.toString())
        // expire_dilog_visible stays saved, so a new start still opens the expire screen.
        assertTrue(start().get().screen() is ExpireScreenFragment)
    }

    @Test
    fun endedStayWithoutReviewPageOffersACall() {
        val token = signIn("+15551230002")
        val dashboard = start()
        // Without a review page, the expire button dials the phone number saved in lodge_phone
        // instead.
        assertTrue(settle { prefs.getString("lodge_phone", "") != "" })
        request("POST", "guest/v5/guests/checkout", token, "{}")
        dashboard.pause().resume()
        assertTrue(settle { dashboard.get().screen() is ExpireScreenFragment })
        settle { true }
        assertTrue(dashboard.get().shows("Your key has expired. Call the front desk if you need help."))
        assertEquals("tel:+13035550200",
            started { dashboard.get().findViewById<View>(R.id.btnExpire).performClick() }?.data.toString())
    }

    @Test
    fun pushShowsNotificationAndRoutesByType() {
        signIn("+15551230001")
        val dashboard = start().get()
        // Publishing is only attempted once the activity has saved the announcement subscription
        // flag.
        assertTrue(settle { prefs.getBoolean("pusher_subscribed_announcement", false) })
        assertTrue(PushNotifications.publish("hotel_1_newannouncement",
            mapOf("title" to "Harbor View", "body" to "Your stay has ended", "notification_type" to "4")))
        settle { true }
        val manager = dashboard.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val posted = shadowOf(manager).allNotifications.single()
        // The notification shows the notification_banner layout as its heads-up view and the push
        // title as its title.
        assertEquals(R.layout.notification_banner, posted.headsUpContentView.layoutId)
        assertEquals("Harbor View", shadowOf(posted).contentTitle)
        // notification_type 4 switches to the expire screen once one more second of fake time has
        // passed.
        idleFor(1)
        assertTrue(dashboard.screen() is ExpireScreenFragment)
    }

    @Test
    fun sessionRenewedAfter401SubscribesAgain() {
        signIn("+15551230001")
        val dashboard = start()
        assertTrue(settle { prefs.getBoolean("pusher_subscribed_announcement", false) })
        // An invalid session token makes the next session request fail. After pause and resume,
        // guest_email is filled again once the session has been renewed.
        prefs.saveValue("sdk_token", "not-a-session")
        prefs.saveValue("guest_email", "")
        dashboard.pause().resume()
        assertTrue(settle { prefs.getString("guest_email", "") != "" })
        // The publish must still succeed after the renewal, which requires the interest to be
        // subscribed again.
        assertTrue(PushNotifications.publish("hotel_1_newannouncement", emptyMap()))
    }

    @Test
    fun notificationTapPassesTypeToKeyScreen() {
        signIn("+15551230001")
        prefs.saveValue("device_have_key", true)
        val dashboard = start()
        // Both flags must be set, so the key screen has its booking before the push arrives.
        assertTrue(settle { prefs.getBoolean("pusher_subscribed_announcement", false) && prefs.getBoolean("have_key", false) })
        PushNotifications.publish("hotel_1_newannouncement",
            mapOf("title" to "Harbor View", "body" to "Your key was shared", "notification_type" to "7"))
        settle { true }
        val manager = dashboard.get().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The tap's PendingIntent targets DashboardActivity. Delivering it with newIntent and
        // resuming opens ShareKeyFragment for type 7.
        val tap = shadowOf(shadowOf(manager).allNotifications.single().contentIntent).savedIntent
        assertEquals(DashboardActivity::class.java.name, tap.component?.className)
        dashboard.pause().newIntent(tap).resume()
        settle { true }
        assertTrue(dashboard.get().screen() is ShareKeyFragment)
    }
}
