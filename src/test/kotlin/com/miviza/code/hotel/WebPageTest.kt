/*
 * Opens three pages from the side menu: the menu's third item, then the privacy policy and terms
 * links in its footer. Each page must load the expected URL in the web view and show Done, and
 * Done must return to the phone verification screen. Both bundled HTML assets are then read to
 * check they are whole documents.
 */
package com.miviza.code.hotel

import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.miviza.code.AppTest
import com.miviza.code.R
import com.miviza.code.ui.activities.dashbaord.DashboardActivity
import com.miviza.code.ui.fragments.WebView
import com.miviza.code.ui.fragments.verification.VerifyPhoneNumberFragment
import com.miviza.code.ui.side_menu.SideMenuLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebPageTest : AppTest() {

    @Test
    fun learnMorePolicyAndTermsShowTheirPagesAndDoneGoesBack() {
        val activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        val menu = activity.findViewById<SideMenuLayout>(R.id.drawer).menuView as ListView
        val screen = { activity.supportFragmentManager.findFragmentById(R.id.container) }
        // Searches depth first for a TextView whose text equals name, returning the first match or
        // null.
        fun link(v: View, name: String): View? = if (v is TextView && v.text == name) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { link(g.getChildAt(it), name) } }
        // The !! fails the test if the menu has no link with that text.
        val footer = { name: Int -> link(menu, activity.getString(name))!! }
        // Each pair holds the action that opens a page and the URL the web view must load last.
        val pages = listOf<Pair<() -> Any, String>>(
            { shadowOf(menu).performItemClick(2) } to "https://www.hotel.example/",
            { footer(R.string.privacy_policy).performClick() } to "file:///android_asset/policy.html",
            { footer(R.string.terms_of_use).performClick() } to "file:///android_asset/terms.html")
        for ((open, url) in pages) {
            open()
            assertTrue(idleUntil { screen() is WebView })
            val page = screen()!!.requireView()
            assertEquals(url, shadowOf(page.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl)
            assertEquals(View.VISIBLE, page.findViewById<View>(R.id.txtDone).visibility)
            page.findViewById<View>(R.id.txtDone).performClick()
            assertTrue(idleUntil { screen() is VerifyPhoneNumberFragment })
        }
        for (asset in listOf("policy.html", "terms.html"))
            // Finding the closing html tag shows each asset was read to the end.
            assertTrue(activity.assets.open(asset).reader().readText().contains("</html>"))
    }
}
