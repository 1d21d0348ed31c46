/*
 * Drives the key screen end to end under Robolectric, using KeyScreenTest's helpers. Each test
 * signs a guest in and then opens the key screen or starts the dashboard. It then polls with
 * idleUntil until views, saved preferences or dialogs reach the expected state. Saved preference
 * values such as device_have_key, lodge_img_url, sdk_token and pusher_subscribed_announcement are
 * the visible record of what the key screen has done. A test therefore writes a preference after
 * signIn and before the step that should react to it. menuItems walks the live view tree to read
 * the side menu's labels.
 */
package com.miviza.code.ui.fragments.key_active

import android.content.Context
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import com.miviza.code.R
import com.miviza.code.ui.fragments.expired.ExpireScreenFragment
import com.miviza.code.ui.side_menu.SideMenuItem
import com.miviza.code.ui.side_menu.SideMenuView
import com.pusher.pushnotifications.PushNotifications
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The key screen: the booking, the key being created, and the session's errors. */
@RunWith(RobolectricTestRunner::class)
class KeyActiveTest : KeyScreenTest() {

    /**
     * Returns the side menu's labels as its adapter holds them; mapNotNull leaves out items that
     * are not SideMenuItem and items with no name.
     */
    private fun menuItems(): List<String?> {
        // Walks the window's view tree one level at a time: each step turns a list of views into
        // all children of the ViewGroups among them. takeIf ends the sequence once a level has no
        // children, and first() throws if no SideMenuView exists at any depth.
        val menu = generateSequence(listOf(activity.window.decorView)) { views ->
            views.flatMap { v -> if (v is android.view.ViewGroup) (0 until v.childCount).map { v.getChildAt(it) } else emptyList() }
                .takeIf { it.isNotEmpty() }
        }.flatten().filterIsInstance<SideMenuView>().first()
        return (0 until menu.adapter.count).mapNotNull { (menu.adapter.getItem(it) as? SideMenuItem)?.name }
    }

    @Test
    fun showsBookingWhileKeyIsCreated() {
        signIn("+15551230002")
        openKeyScreen()
        // Checked straight after the tap with no idling, so the creating-key layer and its message
        // must be on screen at once.
        assertEquals(View.VISIBLE, view(R.id.layoutCreatingKey).visibility)
        assertEquals(app.getString(R.string.creating_you_key), text(R.id.txtCustomKeyMsg))
        // Key creation finishes asynchronously, and the layer is hidden only then; the saved flag
        // is checked after that.
        assertTrue(idleUntil { view(R.id.layoutCreatingKey).visibility == View.GONE })
        assertTrue(prefs().getBoolean("device_have_key", false))
        assertEquals("12", text(R.id.txtRoomNumber))
        // check-out 2035-07-15 16:00 UTC at the hotel, in Denver
        assertEquals("15 Jul 2035", text(R.id.txtCheckOutDate))
        // The expected clock time is six hours behind the UTC time in the comment above, not the
        // UTC time itself.
        assertEquals("10:00 AM", text(R.id.txtCheckOutTime))
        // The hotel image URL is saved later than the booking text, so it is polled separately and
        // compared by its ending only.
        assertTrue(idleUntil { prefs().getString("lodge_img_url", "")!!.endsWith("media/pine-front.png") })
        // The "My key" entry is in the side menu once a key is on the phone.
        assertTrue(app.getString(R.string.my_key) in menuItems())
    }

    @Test
    fun okcKeyClearsTheCreatingLayer() {
        signIn("+15551230001")
        openKeyScreen()
        assertTrue(idleUntil { view(R.id.layoutCreatingKey).visibility == View.GONE })
        assertTrue(prefs().getBoolean("device_have_key", false))
        // With the key made, the drawer can be opened from the start edge again.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, sideMenuLockMode())
        assertTrue(app.getString(R.string.my_key) in menuItems())
    }

    @Test
    fun mainGuestWithoutKey() {
        signIn("+15551230005")
        // no key yet: the app opens the key screen by itself
        startApp()
        // Starting the app with no tap must end in the main-guest dialog; the test polls because
        // the message appears only after idling.
        assertTrue(idleUntil { lastDialogMessage() == app.getString(R.string.main_guest_no_key_msg) })
        // The creating-key layer is still visible while that dialog is up.
        assertEquals(View.VISIBLE, view(R.id.layoutCreatingKey).visibility)
    }

    @Test
    fun sessionReplyReachesTheKeyScreenUnderAnother() {
        signIn("+15551230002")
        // Marking a key as present before start makes the side menu list "My key" and "Settings",
        // which the menu positions picked below rely on.
        prefs().edit().putBoolean("device_have_key", true).apply()
        startApp()
        val sdk = app.getSharedPreferences("ok_sdk", Context.MODE_PRIVATE)
        // Clearing the SDK's own preference file removes its session, so a new one has to be
        // created.
        sdk.edit().clear().apply()
        // "My key" from the menu, then "Search hotels" over it at once: the session's reply finds no view
        pickFromMenu(2); pickFromMenu(1); pickFromMenu(0)
        // The new session gets stored while another screen covers the key screen.
        assertTrue(idleUntil { sdk.getString("session", "") != "" })
        back()
        // Once uncovered, the key screen must still fill in the room number.
        assertTrue(idleUntil { text(R.id.txtRoomNumber) == "12" })
    }

    @Test
    fun sessionEndsOrExpires() {
        signIn("+15551230002")
        // The sign-in token is read before any session work; the checkout call at the end uses it.
        val auth = prefs().getString("auth_token", "")
        // An invalid SDK token makes the key screen's first request fail in the way the comment
        // below describes.
        prefs().edit().putString("sdk_token", "not-a-session").apply()
        openKeyScreen()
        // 401: a new session is made from the sign-in token
        assertTrue(idleUntil { prefs().getString("sdk_token", "") != "not-a-session" && keyScreen().view != null &&
            text(R.id.txtRoomNumber) == "12" })
        // The replacement token is not empty.
        assertNotEquals("", prefs().getString("sdk_token", ""))
        // 401 once the key screen knows the hotel: its announcements are subscribed again with the new session
        assertTrue(idleUntil { prefs().getBoolean("pusher_subscribed_announcement", false) })
        // The token is spoiled again, and the key screen is then covered by menu entry 0 and
        // uncovered by back, so it must replace the bad token a second time.
        prefs().edit().putString("sdk_token", "not-a-session").apply()
        pickFromMenu(0)
        back()
        assertTrue(idleUntil { prefs().getString("sdk_token", "") != "not-a-session" && keyScreen().view != null })
        // Polls until publishing on hotel 2's announcement channel returns true.
        assertTrue(idleUntil { PushNotifications.publish("hotel_2_newannouncement", emptyMap()) })
        // 404: after check-out the key screen gives way to the expire screen
        request("POST", "guest/v5/guests/checkout", auth, "{}")
        // Pausing and resuming the activity lets the key screen react to the checkout, which must
        // bring up the expire screen.
        controller.pause().resume()
        opened<ExpireScreenFragment>()
    }
}
