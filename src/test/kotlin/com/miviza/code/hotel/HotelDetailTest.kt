/*
 * Checks the hotel detail screen in three ways. Opened from the side menu, it must show the
 * hotel's name, address, section headers, restaurant rows, a highlight grid and a booking link
 * that opens the web view. Opened for an id the backend cannot find, it must show the error
 * message in a dialog. Opened from the key screen, it must list announcements with start and end
 * lines and reload when an announcement push arrives. freshProcess resets the singletons and
 * Constants flags before each test, because they persist across tests in one process. texts, rows
 * and message turn the screen into plain strings for the assertions.
 */
package com.miviza.code.hotel

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.miviza.code.AppTest
import com.miviza.code.R
import com.miviza.code.help.Preferences
import com.miviza.code.help.singleton.GetBooking
import com.miviza.code.help.singleton.GetHotelDetail
import com.miviza.code.help.utils.Constants
import com.miviza.code.ui.activities.dashbaord.DashboardActivity
import com.miviza.code.ui.fragments.WebView
import com.miviza.code.ui.fragments.hotel_detail.HotelDetailFragment
import com.miviza.code.ui.side_menu.SideMenuLayout
import com.pusher.pushnotifications.PushNotifications
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class HotelDetailTest : AppTest() {
    /**
     * Each test assigns this before calling screen, rows or showsHotel; reading it earlier throws.
     */
    private lateinit var activity: DashboardActivity

    @Before
    fun freshProcess() {
        GetHotelDetail.instance.hotelInfo = null
        GetBooking.instance.booking = null
        Constants.NOTIFICATION_TYPE = "0"
        Constants.IS_CREATE_SESSION_ALREADY_HIT = false
    }

    /**
     * Looked up on every call, since navigation swaps the fragment in the container.
     */
    private fun screen(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.container)

    /**
     * Collects the non-blank text of every visible TextView under v, depth first in child order. A
     * hidden group hides all of its descendants. For example, a row with a visible title and a
     * GONE description yields only the title.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
        else -> emptyList()
    }

    /** The hotel's rows (the tall screen lays them all out). */
    private fun rows(): List<View> {
        // Waits until every adapter item has a laid-out child; the wait's result is not checked,
        // so a shorter list comes back as it is.
        val list = screen()!!.requireView().findViewById<RecyclerView>(R.id.recyclerHotelFeature)
        idleUntil { list.childCount == list.adapter!!.itemCount }
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Returns the latest AlertDialog's message, or null if there is no dialog or no message. It
     * then resets the shadow's record, so the next call sees only a later dialog.
     */
    private fun message(): String? = (ShadowAlertDialog.getLatestDialog() as? AlertDialog)
        ?.let { shadowOf(it).message?.toString() }.also { ShadowAlertDialog.reset() }

    /**
     * True once the detail fragment shows this name and its feature list has an adapter, so rows()
     * can read it.
     */
    private fun showsHotel(name: String) = idleUntil {
        (screen() as? HotelDetailFragment)?.view?.findViewById<TextView>(R.id.txtHotelName)?.text == name &&
            screen()!!.requireView().findViewById<RecyclerView>(R.id.recyclerHotelFeature).adapter != null
    }

    @Test
    fun sideMenuSearchHotelsShowsTheHotel() {
        activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        shadowOf(activity.findViewById<SideMenuLayout>(R.id.drawer).menuView as ListView).performItemClick(0)
        assertTrue(showsHotel("Harbor View Hotel"))
        assertEquals("12 Wharf Street, Boston, MA", screen()!!.requireView().findViewById<TextView>(R.id.txtHotelAddress).text.toString())
        assertEquals(1, GetHotelDetail.instance.hotelInfo?.hotelDetailData?.id)
        // The loaded hotel is also saved to preferences under lodge_info.
        assertTrue(Preferences.prefs!!.getString("lodge_info", "")!!.contains("Harbor View Hotel"))
        val rows = rows()
        val shown = rows.flatMap { texts(it) }
        for (header in listOf(R.string.highlights, R.string.restaurants_bars, R.string.announcements, R.string.property_map, R.string.follow_us))
            assertTrue(shown.contains(activity.getString(header)))
        assertTrue(shown.containsAll(listOf("The Galley", "Deck Bar", "Harbor cruise")))
        // Keeps only the restaurant names, Book now and the lines containing pm, in screen order.
        // This checks that each description sits under its own restaurant and that the single Book
        // now follows The Galley's lines.
        assertEquals(listOf("The Galley", "Seafood, 6pm to 11pm.", "Book now", "Deck Bar", "Cocktails on the terrace, 4pm to midnight."),
            shown.filter { it in listOf("The Galley", "Deck Bar", "Book now") || it.contains("pm") })

        // Highlights: one grid of the amenities' icons; a tap shows the amenity's title and description
        val grid = rows.first { it is RecyclerView && it.adapter != null } as RecyclerView
        // The first row that is a RecyclerView with an adapter is the highlight grid, which holds
        // three amenities.
        assertEquals(3, grid.adapter!!.itemCount)
        // rows bound again (the list redrawn) add no highlight or map twice
        val maps = rows.first { it.id == R.id.recyclerPropertyMap && (it as RecyclerView).adapter != null } as RecyclerView
        (grid.parent as RecyclerView).adapter!!.notifyDataSetChanged()
        idleFor(1)
        assertEquals(listOf(3, 2), listOf(grid, maps).map { it.adapter!!.itemCount })
        idleUntil { grid.childCount == 3 }
        grid.getChildAt(0).findViewById<View>(R.id.imgHighlights).performClick()
        // The title is read straight from the dialog; message() then reads the body and clears the
        // record.
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        assertEquals("Rooftop pool", shadowOf(dialog).title)
        assertEquals("Open 7am to 10pm, towels at the desk.", message())

        // Book now opens the restaurant's booking page
        rows.first { texts(it).contains("The Galley") }.findViewById<View>(R.id.txtBookNow).performClick()
        assertTrue(idleUntil { screen() is WebView })
        // The web view fragment gets its page through the url argument.
        assertEquals("https://harborview.example/galley", screen()!!.requireArguments().getString("url"))
    }

    @Test
    fun aHotelThatFailsToLoadShowsTheMessage() {
        activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        // An id the backend does not know is passed in the hotel_id argument.
        activity.addFragment(HotelDetailFragment().apply { arguments = Bundle().apply { putInt("hotel_id", 99) } }, true)
        // the loader is a dialog too
        assertTrue(idleUntil { ShadowAlertDialog.getLatestDialog() is AlertDialog })
        // Because the loader is also an AlertDialog, message() reads whichever dialog came last,
        // so this assertion passes only once the error has replaced the loader.
        assertEquals("Hotel not found", message())
    }

    @Test
    fun keyScreenHotelInfoShowsAnnouncementsInHotelTimeAndPushesReloadThem() {
        signIn("+15551230002")
        activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        screen()!!.requireView().findViewById<View>(R.id.imgGetMyKey).performClick()
        // Hotel info is opened only after the device_have_key flag is stored.
        assertTrue(idleUntil { Preferences.prefs!!.getBoolean("device_have_key", false) })
        screen()!!.requireView().findViewById<View>(R.id.txtHotelInfo).performClick()
        idleFor(1)
        assertTrue(showsHotel("Pine Ridge Lodge"))
        val shuttle = texts(rows().first { texts(it).contains("Shuttle") })
        // Lists the row's visible texts in screen order: title, start line, end line, then
        // description.
        assertEquals(listOf("Shuttle", "Start: 01/01/2024 08:00AM", "End: 04/30/2035 09:00AM", "Free shuttle to the slopes at 8am and 10am."), shuttle)

        // An announcement push (type 6) while the hotel is shown reloads it
        val shown = GetHotelDetail.instance.hotelInfo
        val list = screen()!!.requireView().findViewById<RecyclerView>(R.id.recyclerHotelFeature)
        val adapter = list.adapter
        assertTrue(PushNotifications.publish("hotel_2_newannouncement", mapOf("notification_type" to "6", "title" to "News", "body" to "Shuttle")))
        // Both the singleton's hotel info and the list's adapter must be new objects, which shows
        // the data was fetched again and the list rebuilt.
        assertTrue(idleUntil { GetHotelDetail.instance.hotelInfo !== shown && list.adapter !== adapter })
        assertTrue(showsHotel("Pine Ridge Lodge"))
    }
}
