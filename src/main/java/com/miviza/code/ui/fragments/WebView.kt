/*
 * Shows the page whose address arrives in the fragment arguments inside an embedded WebView, with
 * JavaScript and automatic image loading switched on. The "is_back_webview" and
 * "is_header_webview" flags decide whether the Done button and the header text are shown, and Done
 * goes back through the host activity. MyWebViewClient hides the progress bar when the page
 * finishes loading or an error is reported. On each resume the side menu of parentActivity() is
 * locked or unlocked from a stored preference, and it is unlocked again when the fragment is
 * destroyed.
 */
package com.miviza.code.ui.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import android.widget.ProgressBar

import com.miviza.code.R
import com.miviza.code.help.Preferences
import com.miviza.code.help.utils.Constants
import com.miviza.code.help.views.CustomFontTextView
import com.miviza.code.ui.activities.dashbaord.DashboardActivity

class WebView : BaseFragment() {

    private var url: String? = null
    /**
     * Nullable because the values are read through arguments?; with no arguments bundle both stay
     * null, while a bundle missing the key gives false.
     */
    private var isBack: Boolean? = false
    private var isHeader: Boolean? = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_webview, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        url = arguments?.getString("url")
        isBack = arguments?.getBoolean("is_back_webview")
        isHeader = arguments?.getBoolean("is_header_webview")

        // A null flag counts as "not true", so Done is hidden whenever the flag is absent or
        // false.
        if (isBack == true) {
            requireView().findViewById<CustomFontTextView>(R.id.txtDone)?.visibility = View.VISIBLE
        } else {
            requireView().findViewById<CustomFontTextView>(R.id.txtDone)?.visibility = View.GONE
        }

        // This only ever shows the header. With isBack true and isHeader false it keeps whatever
        // visibility the layout declares.
        if (isHeader == true) {
            requireView().findViewById<CustomFontTextView>(R.id.txtGetToKnow)?.visibility = View.VISIBLE
        }

        // When both flags are null this never matches, because null is not equal to false; Done is
        // already hidden by the branch above.
        if (isHeader == false && isBack == false) {
            requireView().findViewById<CustomFontTextView>(R.id.txtGetToKnow)?.visibility = View.GONE
            requireView().findViewById<CustomFontTextView>(R.id.txtDone)?.visibility = View.GONE
        }
        // A null url is passed on as an empty string instead of skipping the load.
        requireView().findViewById<android.webkit.WebView>(R.id.webView)?.loadUrl(url ?: "")
        requireView().findViewById<android.webkit.WebView>(R.id.webView)?.settings?.javaScriptEnabled = true
        requireView().findViewById<android.webkit.WebView>(R.id.webView)?.settings?.loadsImagesAutomatically = true
        requireView().findViewById<android.webkit.WebView>(R.id.webView)?.webViewClient = MyWebViewClient()
        requireView().findViewById<android.webkit.WebView>(R.id.webView)?.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY

        requireView().findViewById<CustomFontTextView>(R.id.txtDone)?.setOnClickListener {
            activity?.onBackPressed()
        }
    }

    inner class MyWebViewClient : WebViewClient() {

        override fun onPageFinished(view: android.webkit.WebView, url: String) {
            super.onPageFinished(view, url)

            // The spinner is hidden only once the view reports progress 100, so a finish callback
            // seen at a lower progress leaves it showing.
            if (view.progress == 100) {
                // Guards requireView(), which throws when the fragment has no view, in case the
                // callback arrives after the fragment has left the screen.
                if(this@WebView.isVisible) {
                    requireView().findViewById<ProgressBar>(R.id.progressBarWebView)?.visibility = View.GONE
                }
            }
        }

        /**
         * This overload only logs the failing address and leaves the progress bar as it is.
         */
        override fun onReceivedError(view: android.webkit.WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            super.onReceivedError(view, errorCode, description, failingUrl)

            Log.e("webview error", "$failingUrl")
        }

        /**
         * WebView reports this for any failing resource, so a single broken subresource also hides
         * the spinner even while the page keeps loading.
         */
        override fun onReceivedError(view: android.webkit.WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)

            Log.e("webview error", "$error")
            if (this@WebView.isVisible) {
                requireView().findViewById<ProgressBar>(R.id.progressBarWebView)?.visibility = View.GONE
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // If prefs is null the safe call gives null, which is not equal to false, so the menu is
        // unlocked. Only a stored or defaulted false locks it.
        if (Preferences.prefs?.getBoolean("device_have_key", false) == false) {
            parentActivity()?.lockUnlockSideMenu(Constants.LOCK_SIDE_MENU)
        } else {
            parentActivity()?.lockUnlockSideMenu(Constants.UNLOCK_SIDE_MENU)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unlocks here so that leaving this screen never keeps the side menu locked.
        parentActivity()?.lockUnlockSideMenu(Constants.UNLOCK_SIDE_MENU)
    }

}
