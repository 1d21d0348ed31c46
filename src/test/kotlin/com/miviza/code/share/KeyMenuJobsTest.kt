/*
 * Drives the dashboard's key screen under Robolectric against the AppTest backend: each test signs
 * a phone in, opens the key screen with keyScreen and taps one of its menu items, then checks the
 * UI and, for sharing, the guest list the backend holds. keyScreen must run first, because it sets
 * activity, which screen, tap, view, rows and pull all read. Every view lookup goes through the
 * fragment currently in R.id.container, so after each navigation the helpers see the new screen.
 * freshProcess clears static singletons so a booking or session flag from one test cannot carry
 * into the next.
 */
package com.miviza.code.share

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.miviza.code.AppTest
import com.miviza.code.R
import com.miviza.code.countrycodepicker.fragment.CountryPickerDialog
import com.miviza.code.help.Preferences
import com.miviza.code.help.singleton.GetBooking
import com.miviza.code.help.utils.Constants
import com.miviza.code.ui.activities.dashbaord.DashboardActivity
import com.miviza.code.ui.fragments.expired.ExpireScreenFragment
import com.miviza.code.ui.fragments.key_active.KeyActiveFragment
import com.miviza.code.ui.fragments.promotions.PromotionsFragment
import com.miviza.code.ui.fragments.response_status.ResponseStatusFragment
import com.miviza.code.ui.fragments.share_key.ShareKeyFragment
import lock.LockModules
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowView
import java.net.HttpURLConnection
import java.net.URL

/** The key screen's Share key, Express checkout and Promotions items. */
@RunWith(RobolectricTestRunner::class)
class KeyMenuJobsTest : AppTest() {
    /**
     * Signed-up phones whose accounts differ as the tests expect: this one has a key with one
     * shared guest and several pages of promotions, the next one has no promotions.
     */
    private val alice = "+15551230001"
    private val bob = "+15551230002"
    private lateinit var activity: DashboardActivity
    /**
     * A getter rather than a stored value, so each read goes through Preferences.prefs at that
     * moment; the !! fails the test if no preferences exist yet.
     */
    private val prefs get() = Preferences.prefs!!

    @Before
    fun freshProcess() {
        ShadowView.setUseRealViewAnimations(true) // the key screen's endless animations run when drawn, as on a phone
        // These statics outlive a test in the same process, so they are reset here; otherwise an
        // old booking could satisfy keyScreen's wait before the new one loads.
        LockModules.reset()
        Constants.IS_CREATE_SESSION_ALREADY_HIT = false
        GetBooking.getInstance().booking = null
    }

    /** Saves the tokens phone verification saves (SignInTest), starts the app and taps "Get my key". */
    private fun keyScreen(phone: String) {
        signIn(phone)
        activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.txtGetMyKey).performClick()
        // Waits for both the fragment and the booking, since the key screen can show before its
        // booking is set.
        assertTrue(idleUntil { screen() is KeyActiveFragment && GetBooking.getInstance().booking != null })
    }

    /**
     * The fragment now in the dashboard's container, or null; screen, tap and view all resolve
     * through it.
     */
    private fun screen(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.container)

    /**
     * Clicks a view on the current screen, waits until the container holds a T whose view exists,
     * and returns that screen typed as T; reified lets the is-check use T at runtime.
     */
    private inline fun <reified T : Fragment> tap(id: Int): T {
        screen()!!.requireView().findViewById<View>(id).performClick()
        assertTrue(idleUntil { screen() is T && screen()!!.view != null })
        return screen() as T
    }

    /**
     * Searches only the current fragment's view, so views in the activity or in dialogs are not
     * found here.
     */
    private fun <T : View> view(id: Int): T = screen()!!.requireView().findViewById(id)

    /**
     * Message of the newest alert dialog Robolectric recorded, or null if none;
     * ShadowAlertDialog.reset() clears that record, so a later call won't see an older dialog.
     */
    private fun message(): String? = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

    private fun dialog(): AlertDialog {
        assertTrue(idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null })
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * Names shown in the share list, top to bottom; the wait for childCount to match itemCount
     * lets layout catch up with adapter changes, and as its result is not asserted, callers wrap
     * rows() in their own idleUntil.
     */
    private fun rows(): List<String> {
        val list = view<RecyclerView>(R.id.recylerShareGuest)
        idleUntil { list.childCount == list.adapter!!.itemCount }
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.txtName).text.toString() }
    }

    /** Drags the list down past the refresh distance and lets go. */
    private fun pull(id: Int) {
        val v = view<SwipeRefreshLayout>(id)
        // Builds each event at the layout's horizontal centre, dispatches it as a finger would,
        // then recycles it.
        fun touch(action: Int, y: Float) = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, v.width / 2f, y, 0)
            .also { v.dispatchTouchEvent(it); it.recycle() }
        touch(MotionEvent.ACTION_DOWN, 10f)
        // The moves step down to 400 px, so the drag goes past the distance that triggers a
        // refresh before the finger lifts.
        listOf(40f, 200f, 400f).forEach { touch(MotionEvent.ACTION_MOVE, it) }
        touch(MotionEvent.ACTION_UP, 400f)
        // isRefreshing right after release shows the gesture was taken as a pull.
        assertTrue(v.isRefreshing)
        // the spinner's settle animation, drawn as the screen would draw it, ends by calling the refresh listener
        val spinner = (0 until v.childCount).map { v.getChildAt(it) }.first { it !is RecyclerView }
        // drawChild is protected, so reflection reaches it to draw the spinner at chosen times:
        // the first draw at the current time, the next two 1000 ms later, so its animation can
        // end.
        val drawChild = ViewGroup::class.java.getDeclaredMethod("drawChild", Canvas::class.java, View::class.java, Long::class.java)
        drawChild.isAccessible = true
        val canvas = Canvas(Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888))
        listOf(0L, 1000L, 1000L).forEach { drawChild.invoke(v, canvas, spinner, SystemClock.uptimeMillis() + it) }
        // Waits for the refresh to stop so the reloaded list can be read.
        assertTrue(idleUntil { !v.isRefreshing })
    }

    /**
     * Phones of the guests the backend holds for the signed-in account, fetched with the saved
     * auth token, so UI changes are checked against server state.
     */
    private fun listed(): List<String> = request("GET", "guest/v5/guests/listGuest", prefs.getString("auth_token", ""), null)
        .getAsJsonArray("data").map { it.asJsonObject.getAsJsonObject("guest").get("phone").asString }

    @Test
    fun shareKeyListsAddsAndRemovesGuests() {
        keyScreen(alice)
        tap<ShareKeyFragment>(R.id.txtShareKey)
        // The account starts with exactly one shared guest.
        assertTrue(idleUntil { rows() == listOf("Carol Diaz") })
        // Deleting first asks for confirmation; only the positive button removes the guest, both
        // in the list and on the backend.
        view<RecyclerView>(R.id.recylerShareGuest).getChildAt(0).findViewById<View>(R.id.imgDelete).performClick()
        assertEquals(activity.getString(R.string.remove_share_guest_confirm_msg), message())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { rows().isEmpty() })
        assertEquals(emptyList<String>(), listed())

        // shared meanwhile from another phone: the pull brings it in
        request("POST", "guest/v5/guests/share", prefs.getString("auth_token", ""), """{"guest_name":"Hal Ito","guest_phone":"+15551239999"}""")
        // Nothing reloads the list on its own: the guest shared straight through the API appears
        // only after the pull.
        pull(R.id.pullToRefresh)
        assertTrue(idleUntil { rows() == listOf("Hal Ito") })

        // Picks a country through the picker's search: "germ" leaves a single row, and choosing it
        // writes +49 on the share screen.
        view<View>(R.id.txtCountryPicker).performClick()
        assertTrue(idleUntil { activity.supportFragmentManager.findFragmentByTag("CountryPickerDialog") != null })
        val picker = (activity.supportFragmentManager.findFragmentByTag("CountryPickerDialog") as CountryPickerDialog).requireDialog()
        picker.findViewById<EditText>(R.id.edtCountrySearch).setText("germ")
        val countries = picker.findViewById<RecyclerView>(R.id.recyclerCountries)
        assertTrue(idleUntil { countries.childCount == 1 })
        countries.getChildAt(0).performClick()
        assertTrue(idleUntil { view<TextView>(R.id.txtCountryPicker).text.toString() == "+49" })
        view<EditText>(R.id.edtName).setText("Gina Holt")
        view<EditText>(R.id.edtMobile).setText("1701234567")
        // Cleared so dialog() waits for the share result instead of returning the earlier delete
        // confirmation.
        ShadowAlertDialog.reset()
        view<View>(R.id.imgAddBtn).performClick()
        dialog()
        // The message joins the picked +49 with the typed digits, giving +491701234567.
        assertEquals("Key shared with Gina Holt (+491701234567)", message())
        assertTrue(idleUntil { rows() == listOf("Hal Ito", "Gina Holt") })
        // room 204 takes 3 guests: Alice and two more, so the input row goes
        assertEquals(View.GONE, view<View>(R.id.constraintInputField).visibility)
        // The backend lists the guests in the order they were shared.
        assertEquals(listOf("+15551239999", "+491701234567"), listed())
    }

    @Test
    fun shareKeyChecks() {
        keyScreen(alice)
        tap<ShareKeyFragment>(R.id.txtShareKey)
        val name = view<EditText>(R.id.edtName)
        val mobile = view<EditText>(R.id.edtMobile)
        // Each call clears recorded dialogs, taps add and returns the message that tap produced,
        // or null.
        val add = { ShadowAlertDialog.reset(); view<View>(R.id.imgAddBtn).performClick(); message() }
        mobile.setText("5551239999")
        // Checks run in order: name, then a blank number, then too short, then connectivity; each
        // case fixes the earlier ones so only its own check fails.
        assertEquals(activity.getString(R.string.please_enter_share_name), add())
        // A lone space counts as no number.
        name.setText("Gina Holt"); mobile.setText(" ")
        assertEquals(activity.getString(R.string.please_enter_mobile_number), add())
        mobile.setText("55512")
        assertEquals(activity.getString(R.string.please_enter_valid_mobile_number), add())
        // With no active network the last, otherwise valid entry fails with the no-internet
        // message.
        shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        mobile.setText("5551239999")
        assertEquals(activity.getString(R.string.no_internet), add())
        // No attempt reached the backend: the list still holds only the guest the account started
        // with.
        assertEquals(listOf("+15551230003"), listed())
    }

    @Test
    fun sharedGuestSeesWhoSharedTheKey() {
        keyScreen("+15551230003") // Carol, on Alice's key
        // On someone else's key, Share key opens a status screen naming the key holder instead of
        // the share list.
        tap<ResponseStatusFragment>(R.id.txtShareKey)
        val text = view<TextView>(R.id.txtErrorMsg)
        // The holder's name follows the share_key_error string after a space and ends with a full
        // stop.
        assertTrue(idleUntil { text.text.toString() == activity.getString(R.string.share_key_error) + " Alice Walker." })
        assertEquals(View.VISIBLE, view<View>(R.id.imgLogo).visibility)
        assertEquals(View.GONE, view<View>(R.id.txtErrorTitle).visibility)
    }

    @Test
    fun expressCheckoutEndsTheStay() {
        keyScreen(bob)
        // Read before checkout because checkout clears it.
        val sdkToken = prefs.getString("sdk_token", "")
        tap<ResponseStatusFragment>(R.id.txtCheckout)
        assertEquals(activity.getString(R.string.express_checkout), view<TextView>(R.id.txtErrorTitle).text.toString())
        assertEquals(activity.getString(R.string.want_to_be_checkout), view<TextView>(R.id.txtErrorMsg).text.toString())
        tap<ExpireScreenFragment>(R.id.btnCheckOut)
        // The "x" default proves the key still exists but holds an empty string.
        assertEquals("", prefs.getString("sdk_token", "x"))
        assertTrue(prefs.getBoolean("booking_not_found", false))
        // The old SDK token is sent straight to the backend's session endpoint; a 404 shows the
        // stay ended on the server, not only in local prefs.
        val session = URL(backend.baseUrl() + "api/sdk/guest/v2/session").openConnection() as HttpURLConnection
        session.setRequestProperty("Authorization", sdkToken)
        assertEquals(404, session.responseCode)
    }

    @Test
    fun promotionsArePagedAndRefreshed() {
        keyScreen(alice)
        tap<PromotionsFragment>(R.id.txtPromotion)
        val list = view<RecyclerView>(R.id.recyclerView_promotion)
        // The first page holds five promotions.
        assertTrue(idleUntil { list.adapter!!.itemCount == 5 })
        assertEquals("Spa day", list.getChildAt(0).findViewById<TextView>(R.id.txtPromotionTitle).text.toString())
        // Scrolling to the last loaded row loads the next page, bringing the total to seven.
        list.scrollToPosition(4)
        assertTrue(idleUntil { list.adapter!!.itemCount == 7 })
        // SwipeRefreshLayout starts a pull only when its list cannot scroll up, so the list is
        // scrolled back and the test waits until it is at the top.
        list.scrollToPosition(0)
        assertTrue(idleUntil { !list.canScrollVertically(-1) })
        pull(R.id.swipeRefresh)
        // A refresh reloads only the first page, so the count drops back to five.
        assertTrue(idleUntil { list.adapter!!.itemCount == 5 })
        assertEquals(View.GONE, view<View>(R.id.imgSadFace).visibility)

        // a next page that fails shows the error and drops its footer
        signIn(alice, session = false) // a sign-in on another phone ends this one's token
        list.scrollToPosition(4)
        // The failed page shows up as a snackbar in the activity, and the count stays at five.
        assertTrue(idleUntil { activity.findViewById<View>(R.id.snackbar_text) != null })
        assertEquals(5, list.adapter!!.itemCount)
        idleFor(5) // the snackbar times out: Material's SnackbarManager outlives the test
    }

    @Test
    fun promotionsShowTheEmptyStateWhenThereAreNone() {
        keyScreen(bob)
        tap<PromotionsFragment>(R.id.txtPromotion)
        // With no promotions the sad face and error text show and the list is hidden.
        assertTrue(idleUntil { view<View>(R.id.imgSadFace).visibility == View.VISIBLE })
        assertEquals(View.VISIBLE, view<View>(R.id.txtError).visibility)
        assertEquals(View.GONE, view<View>(R.id.recyclerView_promotion).visibility)
    }
}
