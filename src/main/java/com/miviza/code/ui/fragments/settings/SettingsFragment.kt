/*
 * Runs the settings screen, where the guest edits their name and email and turns a pattern lock on
 * or off. onCreate gets the SettingsModel and observes its results, onViewCreated wires the
 * listeners, and onResume re-reads preferences on each visit to set the navigation icon, the guest
 * section and the lock switch. Tapping update validates the fields and sends them through the
 * model. On success the observer saves the edited values to preferences and, if the device has a
 * key, into the shared booking. Turning the switch off clears the stored pattern, while turning it
 * on or tapping the lock label opens SetPatternFragment.
 */
package com.miviza.code.ui.fragments.settings

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.miviza.code.R
import com.miviza.code.data.modal.Status
import com.miviza.code.data.modal.update_name.UpdateNameRequest
import com.miviza.code.help.Dialogs
import com.miviza.code.help.Preferences
import com.miviza.code.help.singleton.GetBooking
import com.miviza.code.help.utils.Utilities
import com.miviza.code.help.views.CustomFontButton
import com.miviza.code.help.views.CustomFontEditText
import com.miviza.code.help.views.CustomFontTextView
import com.miviza.code.ui.activities.dashbaord.DashboardActivity
import com.miviza.code.ui.fragments.BaseFragment
import com.miviza.code.ui.pattern.SetPatternFragment
import com.miviza.sdk.api.response.session.SessionResponse

class SettingsFragment : BaseFragment(), View.OnClickListener {

    private lateinit var viewModel: SettingsModel
    private var booking: SessionResponse? = null
    private var mAuthToken: String? = null
    /**
     * Set by setGuestName from the booking or from preferences, and sent with each update request;
     * it stays at its old value when the guest section is hidden.
     */
    private var mGuestId: Int? = 0
    /**
     * Nullable because it is read through a nullable preferences object; only a true value counts
     * as having a key.
     */
    private var haveKey: Boolean? = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observers are registered here, once, with the fragment as lifecycle owner, so they do
        // not pile up when the view is recreated.
        viewModel = ViewModelProviders.of(this).get(SettingsModel::class.java)
        attachObservers()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setListeners()
    }

    override fun onResume() {
        super.onResume()
        mAuthToken = Preferences.getPrefs()?.getString("auth_token", "")
        haveKey = Preferences.getPrefs()?.getBoolean("device_have_key", false)
        val sdkToken = Preferences.getPrefs()?.getString("sdk_token", "")
        // The back arrow shows only when an SDK token exists and the device has no key, for
        // example a token with device_have_key false; every other case shows the drawer icon.
        if(!sdkToken.isNullOrEmpty() && haveKey == false){
            requireView().findViewById<ImageView>(R.id.imgBack)?.visibility = View.VISIBLE
            requireView().findViewById<AppCompatImageView>(R.id.imgDrawerIcon)?.visibility = View.GONE
        } else {
            requireView().findViewById<ImageView>(R.id.imgBack)?.visibility = View.GONE
            requireView().findViewById<AppCompatImageView>(R.id.imgDrawerIcon)?.visibility = View.VISIBLE
        }
        // The guest section is hidden only for a stored empty token; a null token, when
        // preferences are unavailable, falls to the else branch and shows it.
        if (mAuthToken !== null && mAuthToken!!.isEmpty()) {
            requireView().findViewById<ConstraintLayout>(R.id.layoutGuest)?.visibility = View.GONE
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.layoutGuest)?.visibility = View.VISIBLE
            setGuestName()
        }
        // Setting the switch here can trigger the checked-change listener from setListeners, whose
        // clearing step runs whenever the state becomes false.
        requireView().findViewById<SwitchCompat>(R.id.toggleBtnLock)?.isChecked = Preferences.getPrefs()?.getBoolean("is_pattern_enabled", false) ?:false
    }

    // Shows the stored guest details, filling empty ones from the current booking
    private fun setGuestName() {
        booking = GetBooking.getInstance().booking
        var mGuestName = Preferences.getPrefs()?.getString("guest_name", "")
        var mEmail = Preferences.getPrefs()?.getString("guest_email", "")
        // Without a booking the guest id comes from preferences, and the stored name and email are
        // shown as they are.
        if (booking == null) {
            mGuestId = Preferences.getPrefs()?.getInt("guest_id", 0)
        } else {
            mGuestId = booking?.data?.guestId
            // Trimming keeps a missing last name from leaving a trailing space, so first "Ann" and
            // no last name give "Ann".
            val mFullName = (booking?.data?.guest?.firstName.orEmpty() + " " + booking?.data?.guest?.lastName.orEmpty()).trim()
            val mBookingEmail = booking?.data?.guest?.email?.trim()

            // Only an empty stored value is replaced; a non-empty stored name wins over the
            // booking, and null is left as null.
            if (mGuestName != null && mGuestName.isEmpty()) {
                Preferences.getPrefs()?.saveValue("guest_name", mFullName)
                mGuestName = mFullName
            }

            if (mEmail != null && mEmail.isEmpty()) {
                Preferences.getPrefs()?.saveValue("guest_email", mBookingEmail)
                mEmail = mBookingEmail
            }
        }

        requireView().findViewById<CustomFontEditText>(R.id.edtGuestName)?.setText(mGuestName)
        requireView().findViewById<CustomFontEditText>(R.id.edtEmail)?.setText(mEmail)
    }

    /**
     * Every click goes to onClick; the root layout has no case there, so tapping the background
     * only hides the keyboard.
     */
    private fun setListeners() {
        requireView().findViewById<AppCompatImageView>(R.id.imgDrawerIcon)?.setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imgBack)?.setOnClickListener(this)
        requireView().findViewById<SwitchCompat>(R.id.toggleBtnLock)?.setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.constraintRoot)?.setOnClickListener(this)
        requireView().findViewById<CustomFontButton>(R.id.btnUpdate)?.setOnClickListener(this)
        requireView().findViewById<CustomFontTextView>(R.id.txtLockType)?.setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imgLockIcon)?.setOnClickListener(this)

        // Only switching off is handled here, clearing the flag, recovery code and pattern hash;
        // switching on is handled in onClick.
        requireView().findViewById<SwitchCompat>(R.id.toggleBtnLock)?.setOnCheckedChangeListener{ compoundButton: CompoundButton, isChecked: Boolean ->
            if (!isChecked) {
                Preferences.getPrefs()?.saveValue("is_pattern_enabled",false)
                Preferences.getPrefs()?.saveValue("recovery_code","")
                Preferences.getPrefs()?.clearValue("pattern_sha")
            }
        }
    }


    private fun attachObservers() {
        viewModel.updateGuestNameResponse.observe(this, object : Observer<Status> {
            override fun onChanged(status: Status?) {
                status?.let {
                    Log.e("share list success :: ", "" + status.success)
                    // The values saved are whatever the fields hold when the response arrives,
                    // trimmed, not a copy of the request.
                    Preferences.getPrefs()?.saveValue("guest_name", requireView().findViewById<CustomFontEditText>(R.id.edtGuestName)?.text?.trim().toString())
                    Preferences.getPrefs()?.saveValue("guest_email", requireView().findViewById<CustomFontEditText>(R.id.edtEmail)?.text?.trim().toString())
                    // With a key, the edited email is also written into the shared booking
                    // instance so other screens reading it see the change.
                    if (haveKey==true) {
                        booking?.data?.guest?.email = requireView().findViewById<CustomFontEditText>(R.id.edtEmail)?.text?.trim().toString()
                        GetBooking.getInstance().booking = booking
                    }
                    Dialogs.showDialogForError(activity, true, activity?.resources?.getString(R.string.success), status.data?.message, activity?.resources?.getString(R.string.ok), "", false, true, null)
                }
            }
        })
        viewModel.apiError.observe(this, object : Observer<String> {
            override fun onChanged(mErrorMessage: String?) {
                mErrorMessage?.let {
                    Log.e("Auth Error::", "" + mErrorMessage)
                    Dialogs.showDialogForError(activity, true, activity?.resources?.getString(R.string.error), mErrorMessage, activity?.resources?.getString(R.string.ok), "", false, true, null)
                }
            }
        })
        // The loader shows only for true; false or null hides it.
        viewModel.isLoading().observe(this, Observer<Boolean> {
            if (it == true) {
                Utilities.showLoader(activity)
            } else {
                Utilities.hideLoader()
            }
        })
    }

    /**
     * The keyboard is hidden before any branch, for every click including ones with no case.
     */
    override fun onClick(v: View?) {
        Utilities.hideKeyboard(activity)
        when (v?.id) {
            R.id.imgDrawerIcon -> {
                (activity as DashboardActivity).openCloseSideMenu()
            }
            R.id.imgBack -> {
                activity?.onBackPressed()
            }
            R.id.btnUpdate -> {
                updateGuestName()
            }
            R.id.txtLockType, R.id.imgLockIcon -> {
                attachFragment(SetPatternFragment(), true)
            }
            // A switch toggles its state before its click listener runs, so a checked switch here
            // means it was just turned on and the pattern setup opens.
            R.id.toggleBtnLock -> {
              val toggleButton =   requireView().findViewById<SwitchCompat>(R.id.toggleBtnLock)
                if(toggleButton!=null && toggleButton.isChecked){
                    attachFragment(SetPatternFragment(), true)
                }
            }
        }
    }

    /**
     * Checks run in order: connectivity, then a non-empty name, then the email format only if an
     * email was typed; each failure shows an alert dialog and stops.
     */
    private fun updateGuestName() {
        val mGuestName = requireView().findViewById<CustomFontEditText>(R.id.edtGuestName)?.text.toString().trim()
        val mGuestEmail = requireView().findViewById<CustomFontEditText>(R.id.edtEmail)?.text.toString().trim()
        if (!Utilities.isOnline(activity)) {
            Dialogs.showDialogForError(activity, true, activity?.resources?.getString(R.string.alert), activity?.resources?.getString(R.string.no_internet), activity?.resources?.getString(R.string.ok), "", false, true, null)
            return
        }
        if (mGuestName.isEmpty()) {
            Dialogs.showDialogForError(activity, true, activity?.resources?.getString(R.string.alert), activity?.resources?.getString(R.string.please_enter_guest_share_name), activity?.resources?.getString(R.string.ok), "", false, true, null)
            return
        }

        if (!mGuestEmail.isEmpty() && !Utilities.isValidEmail( mGuestEmail)) {
            Dialogs.showDialogForError(activity, true, activity?.resources?.getString(R.string.alert), activity?.resources?.getString(R.string.please_enter_valid_email), activity?.resources?.getString(R.string.ok), "", false, true, null)
            return
        }
        // The first word is the first name and the rest the last name, with runs of spaces taken
        // as one. For example, "Ann Marie Lee" sends first "Ann" and last "Marie Lee", and a lone
        // "Ann" sends an empty last name.
        var mFirstName: String = mGuestName
        val mGuestNameList = mGuestName.split(Regex(" +"), 2)
        val mLastName = if (mGuestNameList.size > 1) mGuestNameList[1] else ""
        mFirstName= mGuestNameList[0]
        // Reads the email field again, giving the same trimmed value as mGuestEmail.
        val mEmail = requireView().findViewById<CustomFontEditText>(R.id.edtEmail).text.toString().trim()
        val updateNameRequest = UpdateNameRequest(mFirstName, mLastName, mEmail)
        Log.e("mGusetId", "" + mGuestId)
        // The token and guest id are the ones read on the last onResume and setGuestName; the
        // result arrives through the observers in attachObservers.
        viewModel.updateGuestName(activity, mAuthToken, mGuestId, updateNameRequest)
    }
}
