/*
 * Taps each entry of the key screen's bottom sheet and checks which fragment or intent each tap
 * produces, with its arguments. A second test sets the global Constants.NOTIFICATION_TYPE and
 * pauses and resumes the activity, so the notification is handled on resume.
 */
package com.miviza.code.ui.fragments.key_active

import android.content.Intent
import com.miviza.code.R
import com.miviza.code.help.utils.Constants
import com.miviza.code.ui.fragments.hotel_detail.HotelDetailFragment
import com.miviza.code.ui.fragments.promotions.PromotionsFragment
import com.miviza.code.ui.fragments.response_status.ResponseStatusFragment
import com.miviza.code.ui.fragments.share_key.ShareKeyFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The key screen's bottom sheet, and notifications handed to the key screen. */
@RunWith(RobolectricTestRunner::class)
class KeyScreenMenuTest : KeyScreenTest() {

    @Test
    fun bottomSheet() {
        signIn("+15551230002")
        keyScreenWithKey()
        // The Wi-Fi entry takes its text from the saved wifi_info, so the test waits for that to
        // be stored before tapping.
        assertTrue(idleUntil { prefs().getString("wifi_info", "") != "" })

        click(R.id.txtWifi)
        // The Wi-Fi details are shown through ResponseStatusFragment, carried in its error_msg
        // argument.
        assertEquals("Network: PineRidge\nPassword: mountain7", opened<ResponseStatusFragment>().requireArguments().getString("error_msg"))
        back()

        click(R.id.txtChat)
        // Only the dial intent is checked, through Robolectric's record of started activities; no
        // call is placed.
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+13035550200", dial.data.toString())

        click(R.id.txtHotelInfo)
        // One second of idle clock time passes before the hotel screen is looked for.
        idleFor(1)
        assertEquals(2, opened<HotelDetailFragment>().requireArguments().getInt("hotel_id"))
        back()

        click(R.id.txtPromotion)
        opened<PromotionsFragment>()
        back()

        click(R.id.txtShareKey)
        // room 12 takes 2 guests: one more besides the main guest
        assertEquals(1, opened<ShareKeyFragment>().requireArguments().getInt("guest_limit"))
        back()

        click(R.id.txtCheckout)
        // Check-out first opens the status screen with its button shown.
        assertTrue(opened<ResponseStatusFragment>().requireArguments().getBoolean("is_btn_visible"))
    }

    @Test
    fun notificationsOpenHotelInfoAndShareKey() {
        signIn("+15551230002")
        keyScreenWithKey()
        // NOTIFICATION_TYPE is global state. freshProcess resets it to "0" before each test, and
        // the pause and resume let the activity act on each new value.
        Constants.NOTIFICATION_TYPE = "6"
        controller.pause().resume()
        opened<HotelDetailFragment>()
        Constants.NOTIFICATION_TYPE = "7"
        controller.pause().resume()
        opened<ShareKeyFragment>()
    }
}
