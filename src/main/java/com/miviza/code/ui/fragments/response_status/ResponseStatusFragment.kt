/*
 * Shows a status or error page built from fragment arguments and, in one case, fills its message
 * from a shared-guest list fetched over the network. onCreate obtains two view models and
 * registers observers on them, onViewCreated reads the arguments and picks a display mode, and
 * clicks trigger back navigation or a manual check-out. The check-out result clears stored session
 * values and moves on to the key-expire screen, while both models drive the same loading indicator
 * and report errors through their apiError streams. The side menu stays locked while the fragment
 * is resumed.
 */
package com.miviza.code.ui.fragments.response_status

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.miviza.code.R
import com.miviza.code.data.modal.Status
import com.miviza.code.data.modal.share_guest.ShareGuest
import com.miviza.code.help.Dialogs
import com.miviza.code.help.Preferences
import com.miviza.code.help.utils.Constants
import com.miviza.code.help.utils.Utilities
import com.miviza.code.help.views.CustomFontButton
import com.miviza.code.help.views.CustomFontTextView
import com.miviza.code.ui.fragments.BaseFragment
import com.miviza.code.ui.fragments.share_key.ShareKeyModel

class ResponseStatusFragment : BaseFragment(), View.OnClickListener {
    /**
     * These hold the argument values read in onViewCreated and keep their initial values until
     * then.
     */
    var mSessionId: Int? = null
    var mParentSessionId: Int? = null
    var mTitle: String? = null
    var mMsg: String? = null
    var isBtnVisible: Boolean? = false
    private lateinit var viewModel: ResponseStatusModel
    private lateinit var viewModelShareKey: ShareKeyModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(ResponseStatusModel::class.java)
        viewModelShareKey = ViewModelProviders.of(this).get(ShareKeyModel::class.java)
        // attachObservers reads both lateinit models, so it has to come after both assignments
        // above.
        attachObservers()
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_response_status, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bundle.getInt returns 0 for a missing key, so the ?: fallbacks only matter when there
        // are no arguments at all; arguments without "session_id" still give 0.
        mParentSessionId = arguments?.getInt("parent_session_id")?:0
        mSessionId = arguments?.getInt("session_id")?:0
        mTitle = arguments?.getString("error_title")?:""
        mMsg = arguments?.getString("error_msg")?:""
        isBtnVisible = arguments?.getBoolean("is_btn_visible")?:false
        if (isBtnVisible == true) {
            view?.findViewById<CustomFontButton>(R.id.btnCheckOut)?.visibility = View.VISIBLE
        }

        // A title equal to the share_key_menu string selects share-key mode: the title text is
        // hidden, the logo shown and the guest list requested so its observer can write the
        // message; any other title shows error_msg directly.
        if(mTitle!=null && mTitle.equals(activity?.resources?.getString(R.string.share_key_menu))){
            view?.findViewById<CustomFontTextView>(R.id.txtErrorTitle)?.visibility=View.GONE
            view?.findViewById<AppCompatImageView>(R.id.imgLogo)?.visibility=View.VISIBLE
            getShareGuestList()
        }else{
            view?.findViewById<CustomFontTextView>(R.id.txtErrorMsg)?.text =mMsg
            view?.findViewById<CustomFontTextView>(R.id.txtErrorMsg)?.isAllCaps = false
        }
        // The title text is set in both modes, even when its view was hidden above.
        view?.findViewById<CustomFontTextView>(R.id.txtErrorTitle)?.text = mTitle
        setListeners()
    }

    private fun setListeners() {
        view?.findViewById<ImageView>(R.id.imgBackIcon)?.setOnClickListener(this)
        view?.findViewById<CustomFontButton>(R.id.btnCheckOut)?.setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Locked on resume and unlocked on pause, so the menu is locked only while this fragment
        // is in the foreground.
        parentActivity()?.lockUnlockSideMenu(Constants.LOCK_SIDE_MENU)
    }

    override fun onPause() {
        super.onPause()
        parentActivity()?.lockUnlockSideMenu(Constants.UNLOCK_SIDE_MENU)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imgBackIcon -> {
                activity?.onBackPressed()
            }
            R.id.btnCheckOut -> {
                checkOutEvent()
            }
        }
    }
    private fun getShareGuestList() {
        val token: String? = Preferences.prefs?.getString("auth_token", "")
        viewModelShareKey.getShareGuestList(activity, token)
    }
    private fun checkOutEvent() {
        // With no connection an alert is shown and no request is made.
        if (!Utilities.isOnline(activity)) {
            val btnTitle = activity?.resources?.getString(R.string.ok)
            Dialogs.showDialogForError(
                activity,
                true,
                activity?.resources?.getString(R.string.alert),
                activity?.resources?.getString(R.string.no_internet),
                btnTitle,
                "",
                false,
                true,
                null
            )
            return
        }
        val token = Preferences.prefs?.getString("auth_token", "")
        // An empty token is sent when none is stored; the result arrives through the observers set
        // in attachObservers.
        viewModel.manualCheckOut(token, activity)
    }


    private fun attachObservers() {
        viewModel.getCheckOutResponse().observe(
            this,
            Observer<Status?> { response ->
                if (response != null) {
                    // Any non-null check-out status counts as completion: the manual check-out
                    // flag is reset, the stored sdk token emptied and booking_not_found set before
                    // switching screens.
                    Constants.IS_MANUAL_CHECK_OUT = false
                    Preferences.prefs?.saveValue("sdk_token", "")
                    Preferences.prefs?.saveValue("booking_not_found", true)
                    showKeyExpireScreen()
                }
            })
        viewModelShareKey.getShareGuestListResponse().observe(
            this,
            Observer<ShareGuest?> { response ->
                if (response != null && response.data.isNotEmpty()) {
                    Log.e("share list success :: ", "" + response.success)
                    // Builds the message from the first guest in the list only; an empty list
                    // leaves it blank.
                    view?.findViewById<CustomFontTextView>(R.id.txtErrorMsg)?.text =activity?.resources?.getString(R.string.share_key_error)+" "+
                    response.data[0].guest.firstName+" "+response.data[0].guest.lastName+"."
                }
            })
        // Check-out errors are only logged here, while share-list errors below also open an alert
        // with the error text.
        viewModel.apiError.observe(this, Observer<String> { error ->
            if (error != null) {
                Log.e("Auth Error::", "" + error)
            }
        })
        viewModelShareKey.apiError.observe(this, Observer<String> { error ->
            if (error != null) {
                Log.e("Auth Error::", "" + error)
                val btnTitle = activity?.resources?.getString(R.string.ok)
                Dialogs.showDialogForError(
                    activity, true,
                    activity?.resources?.getString(R.string.alert),
                    error,
                    btnTitle, "", true, true, null
                )
            }
        })

        // Each model's loading stream shows or hides the same loader through Utilities.
        viewModel.isLoading().observe(this, Observer<Boolean> { isLoading ->
            if (isLoading == true) {
                Utilities.showLoader(activity)
            } else {
                Utilities.hideLoader()
            }
        })
        viewModelShareKey.isLoading().observe(this, Observer<Boolean> { isLoading ->
            if (isLoading == true) {
                Utilities.showLoader(activity)
            } else {
                Utilities.hideLoader()
            }
        })
    }
    override fun onDestroyView() {
        super.onDestroyView()
        Log.e("onDestoryView","Called")
        // fragmentManager is null once the fragment is detached, and then nothing is removed;
        // commitAllowingStateLoss lets the removal commit even after the host has saved its state,
        // where commit would throw.
        val fm: FragmentManager? = fragmentManager
        if (fm != null) {
            val transaction: FragmentTransaction = fm.beginTransaction()
            transaction.remove(this)
            transaction.commitAllowingStateLoss()
        }

    }

}
