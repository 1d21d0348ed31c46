/*
 * Tests the sign-in flow in DashboardActivity under Robolectric with the AppTest backend: entering
 * a phone and its checks, the country picker, the code screen, and where the home screen and side
 * menu lead before and after sign-in. Tests reach the code screen through toCodeScreen, which
 * submits a number and waits for GetMyKeyFragment; backend.lastCode then supplies the code to
 * type. message() both reads and clears the newest alert, so each check sees only the dialog from
 * the action just before it. freshProcess resets two static Constants fields before each test.
 */
package com.miviza.code.signin

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.miviza.code.AppTest
import com.miviza.code.R
import com.miviza.code.countrycodepicker.fragment.CountryPickerDialog
import com.miviza.code.help.Preferences
import com.miviza.code.help.utils.Constants
import com.miviza.code.ui.activities.dashbaord.DashboardActivity
import com.miviza.code.ui.fragments.get_my_key.GetMyKeyFragment
import com.miviza.code.ui.fragments.home_screen.HomeScreenFragment
import com.miviza.code.ui.fragments.key_active.KeyActiveFragment
import com.miviza.code.ui.fragments.verification.VerifyPhoneNumberFragment
import com.miviza.code.ui.side_menu.SideMenuItem
import com.miviza.code.ui.side_menu.SideMenuLayout
import com.miviza.code.ui.side_menu.SideMenuView
import com.pusher.pushnotifications.PushNotifications
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTest() {
    /**
     * The full form of what toCodeScreen types: country code +1 before the digits 5551230002.
     */
    private val bob = "+15551230002"

    @Before
    fun freshProcess() {
        // Static fields survive between tests in one process, so they are set back before each
        // one.
        Constants.IS_CREATE_SESSION_ALREADY_HIT = false
        Constants.NOTIFICATION_TYPE = "0"
    }

    private fun start(): DashboardActivity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()

    private fun DashboardActivity.screen(): Fragment? = supportFragmentManager.findFragmentById(R.id.container)

    /**
     * Clears the field, then appends one digit at a time so any text watcher runs on every
     * keystroke as typing would; the first test shows 5551230002 become (555)-123-0002.
     */
    private fun DashboardActivity.enterPhone(digits: String) {
        val field = findViewById<EditText>(R.id.edtEnterPhoneNumber)
        field.setText("")
        digits.forEach { field.append(it.toString()) }
    }

    /**
     * Returns the newest alert message and clears the record, so the next call gives null unless a
     * new dialog appears.
     */
    private fun message(): String? =
        ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }.also { ShadowAlertDialog.reset() }

    /**
     * Sets no active network, so the app's connectivity check sees the device offline.
     */
    private fun offline(activity: DashboardActivity) =
        shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)

    private fun DashboardActivity.toCodeScreen() {
        enterPhone("5551230002")
        findViewById<TextView>(R.id.btnGetVerifyCode).performClick()
        // Waits for the code field too, since the fragment can be in place before its view exists.
        assertTrue(idleUntil { screen() is GetMyKeyFragment && findViewById<TextView>(R.id.edtEnterVerifyCode) != null })
    }

    @Test
    fun verifyPhoneNumberSendsTheCodeAndOpensTheCodeScreen() {
        val activity = start()
        assertTrue(activity.screen() is VerifyPhoneNumberFragment)
        activity.enterPhone("5551230002")
        assertEquals("(555)-123-0002", activity.findViewById<EditText>(R.id.edtEnterPhoneNumber).text.toString())
        activity.findViewById<TextView>(R.id.btnGetVerifyCode).performClick()
        assertTrue(idleUntil { activity.screen() is GetMyKeyFragment })
        val args = activity.screen()!!.requireArguments()
        // The code screen gets the full number with its country code, and a temporary token, in
        // its arguments.
        assertEquals(bob, args.getString("phone_number"))
        assertTrue(args.getString("temp_token")!!.isNotEmpty())
        // The backend issued a code for that number.
        assertNotNull(backend.lastCode(bob))
    }

    @Test
    fun codeScreenTurnedThenBackShowsThePhoneScreen() {
        val controller = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        controller.get().toCodeScreen()
        // recreate() rebuilds the activity as a rotation does; popping the back stack on the new
        // instance must return to the phone screen, so the code screen's back-stack entry has to
        // survive.
        controller.recreate()
        val activity = controller.get()
        activity.supportFragmentManager.popBackStackImmediate()
        // Runs the main looper's pending tasks so the pop settles before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.screen() is VerifyPhoneNumberFragment)
    }

    @Test
    fun verifyPhoneNumberChecks() {
        val activity = start()
        val res = activity.resources
        val code = activity.findViewById<TextView>(R.id.txtCountryCode)
        // Submits through the keyboard's Done action rather than the button.
        val done = { activity.findViewById<EditText>(R.id.edtEnterPhoneNumber).onEditorAction(EditorInfo.IME_ACTION_DONE) }
        // An empty country code is rejected first, even with a valid number.
        code.text = ""
        activity.enterPhone("5551230002"); done()
        assertEquals(res.getString(R.string.choose_country_code), message())
        code.text = "+1"
        activity.enterPhone(""); done()
        assertEquals(res.getString(R.string.please_enter_mobile_number), message())
        activity.enterPhone("55512"); done()
        assertEquals(res.getString(R.string.please_enter_valid_mobile_number), message())
        // A different phone already saved as logged in on this device blocks this number with
        // already_setup.
        Preferences.prefs!!.saveValue("logged_in_phone", "+15551230001")
        activity.enterPhone("5551230002"); done()
        assertEquals(res.getString(R.string.already_setup), message())
        // Connectivity is checked only after every other check passes; done() resubmits the same
        // valid number.
        offline(activity)
        done()
        assertEquals(res.getString(R.string.no_internet), message())
        // No failed check leaves the phone screen.
        assertTrue(activity.screen() is VerifyPhoneNumberFragment)
    }

    @Test
    fun countryPickerSetsTheCodeOnTheCallingScreen() {
        val activity = start()
        activity.findViewById<TextView>(R.id.txtCountryCode).performClick()
        assertTrue(idleUntil { activity.supportFragmentManager.findFragmentByTag("CountryPickerDialog") != null })
        val dialog = (activity.supportFragmentManager.findFragmentByTag("CountryPickerDialog") as CountryPickerDialog).requireDialog()
        val list = dialog.findViewById<RecyclerView>(R.id.recyclerCountries)
        // Unfiltered, the list has one row per entry of the CountryCodes array.
        assertEquals(activity.resources.getStringArray(R.array.CountryCodes).size, list.adapter!!.itemCount)
        dialog.findViewById<EditText>(R.id.edtCountrySearch).setText("germ")
        // The adapter filters at once, but its rows are laid out later, hence the wait below.
        assertEquals(1, list.adapter!!.itemCount)
        assertTrue(idleUntil { list.childCount == 1 })
        val row = list.getChildAt(0)
        assertEquals("Germany", row.findViewById<TextView>(R.id.txtCountryName).text.toString())
        assertNotNull(row.findViewById<ImageView>(R.id.imgCountryFlag).drawable)
        row.performClick()
        assertTrue(idleUntil { !dialog.isShowing })
        assertEquals("+49", activity.findViewById<TextView>(R.id.txtCountryCode).text.toString())
    }

    @Test
    fun countryPickerRecreatedByARotationClosesOnSelection() {
        val controller = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        val picker = { controller.get().supportFragmentManager.findFragmentByTag("CountryPickerDialog") as CountryPickerDialog? }
        controller.get().findViewById<TextView>(R.id.txtCountryCode).performClick()
        assertTrue(idleUntil { picker() != null })
        // Recreating while the picker is up restores the dialog fragment under its tag; a click on
        // a row of the restored picker must still dismiss it and remove the fragment.
        controller.recreate()
        val dialog = picker()!!.requireDialog()
        val list = dialog.findViewById<RecyclerView>(R.id.recyclerCountries)
        assertTrue(idleUntil { list.childCount > 0 })
        list.getChildAt(0).performClick()
        assertTrue(idleUntil { !dialog.isShowing && picker() == null })
    }

    @Test
    fun verificationCodeSignsInAndOpensTheKeyScreen() {
        val activity = start()
        activity.toCodeScreen()
        val field = activity.findViewById<EditText>(R.id.edtEnterVerifyCode)
        field.setText(backend.lastCode(bob))
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertTrue(idleUntil { activity.screen() is KeyActiveFragment })
        val auth = Preferences.prefs!!.getString("auth_token", "")!!
        // The saved auth token carries a "Token " prefix.
        assertTrue(auth.startsWith("Token "))
        assertTrue(Preferences.prefs!!.getString("sdk_token", "")!!.isNotEmpty())
        // substring(6, 38) skips the six-character "Token " prefix and keeps the next 32
        // characters, which after "guest-" form the name the publish must succeed on.
        assertTrue(PushNotifications.publish("guest-" + auth.substring(6, 38), emptyMap()))
        // Once signed in, the side menu offers settings and no longer offers Get my key.
        assertTrue(activity.getString(R.string.settings_upper) in menu(activity))
        assertTrue(activity.getString(R.string.get_my_key) !in menu(activity))
    }

    @Test
    fun verificationCodeChecks() {
        val activity = start()
        activity.toCodeScreen()
        val res = activity.resources
        val field = activity.findViewById<EditText>(R.id.edtEnterVerifyCode)
        val button = activity.findViewById<TextView>(R.id.btnGetMyKey)
        // A blank code and a seven-digit code are rejected on the device, with no request.
        field.setText(" "); button.performClick()
        assertEquals(res.getString(R.string.please_enter_verification_code), message())
        field.setText("1234567"); button.performClick()
        assertEquals(res.getString(R.string.please_enter_valid_verification_code), message())
        // A wrong eight-digit code is rejected only by the backend, so its error dialog shows up
        // after the reply.
        field.setText("00000000"); button.performClick()
        assertTrue(idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null })
        assertEquals("Invalid verification code", message())
        offline(activity)
        // Offline with a code in the field, the tap still stops with no-internet and the code
        // screen stays.
        button.performClick()
        assertEquals(res.getString(R.string.no_internet), message())
        assertTrue(activity.screen() is GetMyKeyFragment)
    }

    @Test
    fun homeScreenOpensTheKeyScreenOrPhoneVerificationAndTheMenu() {
        signInBob()
        val signedOut = start()
        assertTrue(signedOut.screen() is HomeScreenFragment)
        signedOut.findViewById<View>(R.id.imgDrawerIcon).performClick()
        val drawer = signedOut.findViewById<SideMenuLayout>(R.id.drawer)
        // Robolectric makes no draw pass, which is where the drawer's slide steps on
        repeat(20) { drawer.computeScroll(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        // Clearing the auth token makes the home screen's key button lead to phone verification
        // instead of the key screen.
        Preferences.prefs!!.saveValue("auth_token", "")
        signedOut.findViewById<View>(R.id.imgGetMyKey).performClick()
        assertTrue(idleUntil { signedOut.screen() is VerifyPhoneNumberFragment })

        // After signing in again, a new dashboard's Get my key opens the key screen.
        signInBob()
        val activity = start()
        assertTrue(activity.screen() is HomeScreenFragment)
        activity.findViewById<View>(R.id.txtGetMyKey).performClick()
        assertTrue(idleUntil { activity.screen() is KeyActiveFragment })
    }

    /**
     * Names of the side-menu entries; mapNotNull skips adapter items that are not SideMenuItem.
     */
    private fun menu(activity: DashboardActivity): List<String?> {
        val adapter = (activity.findViewById<SideMenuLayout>(R.id.drawer).menuView as SideMenuView).adapter
        return (0 until adapter.count).mapNotNull { (adapter.getItem(it) as? SideMenuItem)?.name }
    }

    /** The tokens a sign-in on this device saved, with the phone it was made for. */
    private fun signInBob() {
        // Also saves logged_in_phone, which the dashboard needs to open on the home screen rather
        // than phone verification.
        signIn(bob)
        Preferences.prefs!!.saveValue("logged_in_phone", bob)
    }
}
