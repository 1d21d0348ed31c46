/*
 * Tests hotel search started from the hotel detail screen. Typing a city and sending the search
 * action opens the results list, which is checked for names, address, empty state, pull to refresh
 * and loading the next page on scroll. Opening a result shows that hotel's detail, where social
 * icons appear only for the links the hotel has, and a link no activity can handle shows
 * url_not_valid. The second test checks that going back to an earlier results screen shows it
 * again starting from its first page. hotelScreen must run first in each test, because it sets the
 * activity that every helper reads.
 */
package com.miviza.code.hotel

import android.app.AlertDialog
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.miviza.code.AppTest
import com.miviza.code.R
import com.miviza.code.help.singleton.GetHotelDetail
import com.miviza.code.ui.activities.dashbaord.DashboardActivity
import com.miviza.code.ui.fragments.hotel_detail.HotelDetailFragment
import com.miviza.code.ui.fragments.search_hotel_result.SearchHotelResultFragment
import com.miviza.code.ui.side_menu.SideMenuLayout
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
import org.robolectric.shadows.ShadowView

/**
 * On the tall screen every result is laid out, so names() can reach each item.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class SearchHotelTest : AppTest() {
    private lateinit var activity: DashboardActivity

    @Before
    fun viewAnimationsEnd() = ShadowView.setUseRealViewAnimations(false) // set by key screen tests, it outlives them

    private fun screen() = activity.supportFragmentManager.findFragmentById(R.id.container)

    /**
     * Throws if the container has no fragment or the fragment has no view.
     */
    private fun view(id: Int): View = screen()!!.requireView().findViewById(id)

    /** Searches from the hotel screen, as the guest types a city and presses search. */
    private fun search(city: String): RecyclerView {
        val field = view(R.id.edtSearchHotel) as EditText
        field.setText(city)
        // onEditorAction runs the field's editor action listener, just as the keyboard's search
        // key would, so no soft keyboard is needed.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertTrue(idleUntil { screen() is SearchHotelResultFragment })
        return view(R.id.recyclerHotels) as RecyclerView
    }

    private fun names(list: RecyclerView): List<String> {
        // The wait's result is not checked; names() reads whatever children are laid out.
        idleUntil { list.childCount == list.adapter!!.itemCount }
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.txtHotelName).text.toString() }
    }

    private fun hotelScreen() {
        GetHotelDetail.instance.hotelInfo = null
        activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        shadowOf(activity.findViewById<SideMenuLayout>(R.id.drawer).menuView as ListView).performItemClick(0)
        assertTrue(idleUntil { screen() is HotelDetailFragment })
    }

    @Test
    fun hotelSearchListsHotelsByCityAndOpensOne() {
        hotelScreen()
        val list = search("denver")
        assertTrue(idleUntil { list.adapter!!.itemCount == 1 })
        assertEquals(listOf("Pine Ridge Lodge"), names(list))
        assertEquals("Denver, CO", list.getChildAt(0).findViewById<TextView>(R.id.txtHotelAddress).text.toString())
        assertEquals(View.GONE, view(R.id.imgEmptyList).visibility)

        // Pull to refresh asks again for the first page and stops the spinner
        val pull = view(R.id.pullToRefresh) as SwipeRefreshLayout
        // The spinner is turned on by hand so the test can watch the fragment turn it off. The
        // fragment itself is the refresh listener, so the cast fails if that changes.
        pull.isRefreshing = true
        (screen() as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertTrue(idleUntil { !pull.isRefreshing })
        assertEquals(listOf("Pine Ridge Lodge"), names(list))

        // A tap opens that hotel's detail; its social links show only those it has
        list.getChildAt(0).findViewById<View>(R.id.constraintRoot).performClick()
        assertTrue(idleUntil { (screen() as? HotelDetailFragment)?.view?.findViewById<TextView>(R.id.txtHotelName)?.text == "Pine Ridge Lodge" })
        val feature = view(R.id.recyclerHotelFeature) as RecyclerView
        assertTrue(idleUntil { feature.adapter != null && feature.childCount == feature.adapter!!.itemCount })
        // The social links are the last laid-out row of the feature list.
        val social = feature.getChildAt(feature.childCount - 1)
        // For this hotel Facebook and Instagram show, while Twitter and LinkedIn are GONE.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE),
            listOf(R.id.imageFacebook, R.id.imageInstagram, R.id.imageTwitter, R.id.imageLinkedIn).map { social.findViewById<View>(it).visibility })
        // A link no app can open shows url_not_valid
        shadowOf(activity.application).checkActivities(true)
        social.findViewById<View>(R.id.imageFacebook).performClick()
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.url_not_valid), shadowOf(dialog).message)

        // Back to the hotel screen: a city without hotels shows the empty state
        activity.onBackPressed(); activity.onBackPressed()
        assertTrue(idleUntil { screen() is HotelDetailFragment })
        val none = search("Paris")
        assertTrue(idleUntil { view(R.id.imgEmptyList).visibility == View.VISIBLE })
        assertEquals(View.VISIBLE, view(R.id.txtEmptyText).visibility)
        // A city with no hotels still gets an adapter, just with zero items.
        assertEquals(0, none.adapter!!.itemCount)
    }

    @Test
    fun scrollingLoadsTheNextPageAndResultsShownAgainStartFromTheFirst() {
        hotelScreen()
        val list = search("boston")
        // The results fragment is kept so the test can later check that back returns this same
        // instance.
        val results = screen()
        assertTrue(idleUntil { list.adapter!!.itemCount == 10 })
        list.scrollBy(0, 10_000)
        // Scrolling to the end adds the next page to the first ten results, for eleven in all.
        assertTrue(idleUntil { list.adapter!!.itemCount == 11 })

        // a search from a hotel's detail replaces the results; back shows them again from the first page
        val first = { l: RecyclerView -> l.getChildAt(0)?.findViewById<TextView>(R.id.txtHotelName)?.text }
        list.scrollToPosition(0)
        assertTrue(idleUntil { first(list) == "Harbor View Hotel" })
        list.getChildAt(0).findViewById<View>(R.id.constraintRoot).performClick()
        assertTrue(idleUntil { screen() is HotelDetailFragment })
        // A search from a hotel's detail opens a new results screen on top of the stack.
        search("denver")
        activity.onBackPressed(); activity.onBackPressed()
        assertTrue(idleUntil { screen() === results })
        val shown = view(R.id.recyclerHotels) as RecyclerView
        // The restored screen holds ten items again with the first hotel on top, so the page
        // loaded by scrolling is dropped and the results restart from page one.
        assertTrue(idleUntil { shown.adapter!!.itemCount == 10 && first(shown) == "Harbor View Hotel" })
    }
}
