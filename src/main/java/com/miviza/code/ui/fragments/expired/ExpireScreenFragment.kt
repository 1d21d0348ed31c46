/*
 * Shows the end-of-stay screen and sends the guest's feedback. The screen picks call mode or
 * feedback mode from its arguments, or from saved prefs when it has none. The button then calls
 * the lodge phone, warns when offline, or sends a review request through ExpireModel. A non-null
 * feedback response opens the review URL. Errors and the loading flag come back through LiveData
 * observers that are attached once in onCreate.
 */
package com.miviza.code.ui.fragments.expired

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.miviza.code.R
import com.miviza.code.data.modal.ExpireFeedbackRequest
import com.miviza.code.data.modal.Status
import com.miviza.code.help.Dialogs
import com.miviza.code.help.Preferences
import com.miviza.code.help.utils.Utilities
import com.miviza.code.ui.fragments.BaseFragment

/**
 * Shown when the stay has ended (session 404, checkout, push type 4). With a review URL the guest
 * is asked for feedback, which is sent and then opens the review page; without one the front desk
 * can be called. expire_dilog_visible keeps this screen for the next start.
 */
class ExpireScreenFragment : BaseFragment(), View.OnClickListener {

    /**
     * The model is scoped to this fragment, so it keeps its state and its LiveData across view
     * recreation.
     */
    private lateinit var viewModel: ExpireModel
    private var mReviewUrl: String? = null
    /**
     * True means the button dials the front desk; false means it sends feedback and then opens
     * mReviewUrl.
     */
    private var mIsForCall = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observers are attached here, with the fragment as lifecycle owner, so they are
        // registered once per fragment and not once per view.
        viewModel = ViewModelProviders.of(this).get(ExpireModel::class.java)
        attachObservers()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_expire_screen, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Nothing in this fragment clears the flag.
        Preferences.prefs?.saveValue("expire_dilog_visible", true)
        // Opened at start without arguments, the stored review URL decides.
        mReviewUrl = if (arguments != null) arguments?.getString("is_REVIEW_URL") else Preferences.prefs?.getString("review_url", "")
        // For example, arguments {is_REVIEW_URL="x", is_for_call=false} give feedback mode, while
        // a null or empty URL forces call mode whatever is_for_call says.
        mIsForCall = arguments?.getBoolean("is_for_call") == true || mReviewUrl.isNullOrEmpty()

        view.findViewById<TextView>(R.id.txtExpireTitle)?.setText(R.string.thanks_for_stay)
        view.findViewById<TextView>(R.id.txtExpireMsg)?.setText(if (mIsForCall) R.string.expire_key_msg_call else R.string.expire_key_msg_feedback)
        view.findViewById<TextView>(R.id.btnExpire)?.setText(if (mIsForCall) R.string.call_front_desk else R.string.feedback)
        view.findViewById<View>(R.id.btnExpire)?.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        if (v?.id != R.id.btnExpire) return
        if (mIsForCall) {
            // An empty saved phone is passed on as it is.
            Utilities.callToNumber(activity, Preferences.prefs?.getString("lodge_phone", ""))
        } else if (!Utilities.isOnline(activity)) {
            Dialogs.showDialogForError(activity, true, getString(R.string.alert), getString(R.string.no_internet), getString(R.string.ok), "", false, true, null)
        } else {
            val authToken = Preferences.prefs?.getString("auth_token", "")
            // The review URL goes with the request; its success reaches openReviewPage through
            // feedbackResponse.
            viewModel.shareFeedback(activity, authToken, ExpireFeedbackRequest("review", mReviewUrl))
        }
    }

    private fun attachObservers() {
        // Any non-null status opens the review page; its contents are not examined.
        viewModel.feedbackResponse.observe(this, Observer<Status> { status ->
            status?.let { openReviewPage() }
        })
        viewModel.apiError.observe(this, Observer<String> { error ->
            error?.let {
                Dialogs.showDialogForError(activity, true, getString(R.string.error), it, getString(R.string.ok), "", false, true, null)
            }
        })
        // Null or false hides the loader.
        viewModel.isLoading().observe(this, Observer<Boolean> {
            if (it == true) Utilities.showLoader(activity) else Utilities.hideLoader()
        })
    }

    private fun openReviewPage() {
        // The flag is saved before the page opens, so it is set even when no app can show the URL.
        Preferences.prefs?.saveValue("is_from_feedback", true)
        try {
            // In feedback mode mReviewUrl is non-empty, because an empty URL would have forced
            // call mode.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(mReviewUrl)))
        } catch (e: ActivityNotFoundException) {
            Log.e("review url", e.message ?: "")
            Dialogs.showDialogForError(activity, true, getString(R.string.alert), getString(R.string.url_not_valid), getString(R.string.ok), "", false, true, null)
        }
    }
}
