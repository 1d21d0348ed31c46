/*
 * Walks from the side menu's first item to the hotel detail screen, finds the property-map row
 * inside the feature list and taps its first image to open the full-screen gallery. The test then
 * checks that the pager holds two images and that forward and backward move between their
 * captions. It also checks that tapping the image hides and shows its caption, and that back
 * returns to the detail screen. Every wait goes through idleUntil, and its result is asserted, so
 * a condition that never comes true fails the test.
 */
package com.miviza.code.hotel

import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miviza.code.AppTest
import com.miviza.code.R
import com.miviza.code.help.singleton.GetHotelDetail
import com.miviza.code.ui.activities.dashbaord.DashboardActivity
import com.miviza.code.ui.fragments.hotel_detail.FullScreenImageFragment
import com.miviza.code.ui.fragments.hotel_detail.HotelDetailFragment
import com.miviza.code.ui.side_menu.SideMenuLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The 2000dp tall screen lets the feature list lay out every row at once, so waiting for
 * childCount to equal itemCount can finish.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class FullScreenImageTest : AppTest() {

    @Test
    fun propertyMapOpensFullScreenWithPreviousNextAndCaption() {
        // The hotel info lives in a shared singleton that outlasts earlier tests, so clearing it
        // makes the screen load the hotel again.
        GetHotelDetail.instance.hotelInfo = null
        val activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        // The container's fragment is looked up again on each call, because each navigation
        // replaces it.
        val screen = { activity.supportFragmentManager.findFragmentById(R.id.container) }
        shadowOf(activity.findViewById<SideMenuLayout>(R.id.drawer).menuView as ListView).performItemClick(0)
        assertTrue(idleUntil { (screen() as? HotelDetailFragment)?.view?.findViewById<RecyclerView>(R.id.recyclerHotelFeature)?.adapter != null })
        val feature = screen()!!.requireView().findViewById<RecyclerView>(R.id.recyclerHotelFeature)
        assertTrue(idleUntil { feature.childCount == feature.adapter!!.itemCount })
        // The property map is picked from the laid-out rows by its id and by having an adapter,
        // not by its position.
        val maps = (0 until feature.childCount).map { feature.getChildAt(it) }
            .first { it.id == R.id.recyclerPropertyMap && (it as RecyclerView).adapter != null } as RecyclerView
        assertTrue(idleUntil { maps.childCount > 0 })
        maps.getChildAt(0).findViewById<View>(R.id.imgCardImage).performClick()
        assertTrue(idleUntil { screen() is FullScreenImageFragment })

        val view = screen()!!.requireView()
        val pager = view.findViewById<RecyclerView>(R.id.recyclerFullImage)
        // Waits one idle step so the pager settles, then returns the caption of the first fully
        // visible item; the !! fails the test if that position has no view holder.
        val shown = {
            idleFor(1)
            val at = (pager.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
            pager.findViewHolderForAdapterPosition(at)!!.itemView.findViewById<TextView>(R.id.txtDescription)
        }
        // The first image's caption shows first; forward moves one image on and backward returns
        // to it.
        assertEquals(2, pager.adapter!!.itemCount)
        assertEquals("Ground floor", shown().text.toString())
        view.findViewById<View>(R.id.imgForward).performClick()
        assertEquals("Second floor", shown().text.toString())
        view.findViewById<View>(R.id.imgBackward).performClick()
        assertEquals("Ground floor", shown().text.toString())

        // A tap on the picture hides or shows its caption; back closes the full screen
        val caption = shown()
        (caption.parent as View).findViewById<View>(R.id.imgZoomableImage).performClick()
        assertEquals(View.GONE, caption.visibility)
        (caption.parent as View).findViewById<View>(R.id.imgZoomableImage).performClick()
        assertEquals(View.VISIBLE, caption.visibility)
        // imgBack is the screen's own close button; the expected result is the detail fragment
        // back in the container.
        view.findViewById<View>(R.id.imgBack).performClick()
        assertTrue(idleUntil { screen() is HotelDetailFragment })
    }
}
