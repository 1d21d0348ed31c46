/*
 * Runs the verification-code step of sign-in: the user types a code, getMyKey validates it, and
 * the view model sends it with the temp token appended. A successful verify response stores an
 * auth token, registers a push interest and starts a session. The session response stores an SDK
 * token and replaces the screen with KeyActiveFragment. Constants.IS_CREATE_SESSION_ALREADY_HIT is
 * shared state that lets only one session request run at a time.
 */
package com.miviza.code.ui.fragments.get_my_key

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.miviza.code.R
import com.miviza.code.help.Dialogs
import com.miviza.code.help.Preferences
import com.miviza.code.help.utils.Constants
import com.miviza.code.help.utils.Utilities
import com.miviza.code.help.views.CustomFontButton
import com.miviza.code.help.views.CustomFontEditText
import com.miviza.code.ui.fragments.BaseFragment
import com.miviza.code.ui.fragments.key_active.KeyActiveFragment
import com.pusher.pushnotifications.PushNotifications

class GetMyKeyFragment : BaseFragment(), View.OnClickListener {
    /**
     * Both fields are read from the fragment arguments in onViewCreated and fall back to an empty
     * string when a key is missing.
     */
    private var mPhoneNumber: String? = null
    private var mTempToken: String? = null
    private lateinit var viewModel: GetMyKeyModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(GetMyKeyModel::class.java)
        // Observers are attached in onCreate with the fragment as lifecycle owner, so they are
        // registered once per fragment instance rather than each time the view is recreated.
        attachObservers()
    }
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_get_my_key, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mPhoneNumber = arguments?.getString("phone_number") ?: ""
        mTempToken = arguments?.getString("temp_token") ?: ""
        setListeners()
    }
    override fun onResume() {
        super.onResume()
        parentActivity()?.lockUnlockSideMenu(Constants.LOCK_SIDE_MENU)
        // Resetting these on every resume clears earlier login state; a new auth_token is written
        // only after verification succeeds.
        Preferences.getPrefs()?.saveValue("auth_token", "")
        Preferences.getPrefs()?.saveValue("BOOKED_hotel_id", 0)

    }
    private fun setListeners() {
        // Root clicks reach onClick only to hide the keyboard, because no branch there matches
        // constraintRoot.
        requireView().findViewById<ConstraintLayout>(R.id.constraintRoot)?.setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imgBackIcon)?.setOnClickListener(this)
        requireView().findViewById<CustomFontButton>(R.id.btnGetMyKey)?.setOnClickListener(this)
        requireView().findViewById<CustomFontEditText>(R.id.edtEnterVerifyCode)?.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                getMyKey()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
    }

    private fun verifyCode(code: String) {
        val deviceType = Build.MANUFACTURER
        val osVersion = Build.VERSION.RELEASE // e.g. 5.1.1
        // The typed code and temp token are concatenated, for example "ABCD1234" and "xyz" give
        // "ABCD1234xyz".
        viewModel.verifyCode("$code$mTempToken", osVersion, deviceType)
    }

    private fun createSession(authToken: String) {
        // The static flag blocks a second session request while one is pending; it is reset only
        // in the createSessionResponse observer.
        if (!Constants.IS_CREATE_SESSION_ALREADY_HIT) {
            Constants.IS_CREATE_SESSION_ALREADY_HIT = true
            viewModel.createSession(authToken)
        }
    }


    private fun attachObservers() {
        viewModel.verifyCodeResponse.observe(this, Observer {
            if (it != null) {
                // The stored value carries the "Token " prefix, so later readers of auth_token get
                // a ready header value.
                val authToken = "Token " + it.data?.token.toString()
                Preferences.getPrefs()?.saveValue("auth_token", authToken)
                // The interest name is "guest-" followed by the first 32 characters of the
                // returned token.
                val deviceInterestNew = "guest-" + it.data?.token?.substring(0, 32)
                PushNotifications.addDeviceInterest(deviceInterestNew)
                Preferences.getPrefs()?.saveValue("logged_in_phone", mPhoneNumber)
                createSession(authToken)
            }
        })

        viewModel.createSessionResponse.observe(this, Observer {
            if (it != null) {
                val sdkToken = it.data?.token
                Preferences.getPrefs()?.saveValue("sdk_token", sdkToken)
                // Clearing the flag here lets a later verification start a new session.
                Constants.IS_CREATE_SESSION_ALREADY_HIT = false
                // The back stack is first popped to VerifyPhoneNumberFragment and then fully
                // cleared, so back does not return to the sign-in screens.
                fragmentManager?.popBackStackImmediate("VerifyPhoneNumberFragment", 0)
                Utilities.clearAllBackStack(activity)
                // commitAllowingStateLoss lets the replace go through even if the response arrives
                // after the activity has saved its state.
                activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.container, KeyActiveFragment(), KeyActiveFragment::class.java.simpleName)?.commitAllowingStateLoss()
                activity?.runOnUiThread( {
                    parentActivity()?.addRemoveSideMenuItem()
                })
            }
        })
        viewModel.getApiError().observe(this, Observer<String> { t ->
            if (t != null) {
                Dialogs.showDialogForError(activity, true, activity?.resources?.getString(R.string.alert), t, activity?.resources?.getString(R.string.ok), "", false, true, null)
            }
        })

        // Any value other than true, including null, hides the loader.
        viewModel.isLoading().observe(this, Observer {
            if(it == true){
                Utilities.showLoader(activity)
            }else{
                Utilities.hideLoader()
            }
        })
    }

    override fun onClick(v: View?) {
        Utilities.hideKeyboard(activity)
        when (v?.id) {
            R.id.btnGetMyKey -> {
                getMyKey()
            }
            R.id.imgBackIcon -> {
                goBack()
            }
        }
    }

    private fun getMyKey() {
        Utilities.hideKeyboard(activity)
        var verifyCode = requireView().findViewById<CustomFontEditText>(R.id.edtEnterVerifyCode)?.text.toString()
        verifyCode = verifyCode.trim()
        // Checks run in order: empty, shorter than 8 characters (so "1234567" is rejected), then
        // offline. Only input that passes all three is sent.
        if (verifyCode.isEmpty()) {
            Dialogs.showDialogForError(activity, true, activity?.resources?.getString(R.string.alert), activity?.resources?.getString(R.string.please_enter_verification_code), activity?.resources?.getString(R.string.ok), "", false, true, null)
        } else if (verifyCode.length < 8) {
            Dialogs.showDialogForError(activity, true, activity?.resources?.getString(R.string.alert), activity?.resources?.getString(R.string.please_enter_valid_verification_code), activity?.resources?.getString(R.string.ok), "", false, true, null)
        }else if(!Utilities.isOnline(activity)){
            Dialogs.showDialogForError(activity, true, activity?.resources?.getString(R.string.alert), activity?.resources?.getString(R.string.no_internet), activity?.resources?.getString(R.string.ok), "", false, true, null)
        } else {
            verifyCode(verifyCode)
        }
    }
}
