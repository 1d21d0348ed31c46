/*
 * Collects a phone number and country code, checks it on the device, and asks the view model for
 * an auth code. When a reply arrives, it opens GetMyKeyFragment with the number and the temp
 * token. The view model is fetched and its response, error and loading LiveData are observed in
 * onCreate, before any view exists. Listeners are set in onViewCreated. onResume clears stored
 * guest values, resets a subscription flag and shows the chosen country code again.
 * mSelectedCountryCode survives recreation through the saved-state bundle, while mPhoneNumber is
 * written by verifyCode and read later by the response observer.
 */
package com.miviza.code.ui.fragments.verification

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.miviza.code.R
import com.miviza.code.callbacks.CustomDialogCallBack
import com.miviza.code.countrycodepicker.CountryPicker
import com.miviza.code.countrycodepicker.data.Country
import com.miviza.code.countrycodepicker.listeners.CountryCallBack
import com.miviza.code.data.modal.Status
import com.miviza.code.help.Dialogs
import com.miviza.code.help.MaskWatcher
import com.miviza.code.help.Preferences
import com.miviza.code.help.utils.Constants
import com.miviza.code.help.utils.Utilities
import com.miviza.code.help.views.CustomFontButton
import com.miviza.code.help.views.CustomFontEditText
import com.miviza.code.help.views.CustomFontTextView
import com.miviza.code.ui.fragments.BaseFragment
import com.miviza.code.ui.fragments.get_my_key.GetMyKeyFragment

class VerifyPhoneNumberFragment : BaseFragment(), View.OnClickListener, CustomDialogCallBack {
    private lateinit var viewModel: VerifyPhoneNumberModel
    /**
     * This is the default until a country is picked. It is kept across recreation under the
     * "country_code" key and written into txtCountryCode in onResume.
     */
    private var mSelectedCountryCode = "+1"
    /**
     * Holds the country code plus the digits from the last verifyCode call. For example, "+1" and
     * "(555)-123-4567" give "+15551234567". It is null until verifyCode first runs.
     */
    private var mPhoneNumber: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The model is scoped to this fragment, so it and its LiveData outlive configuration
        // changes that recreate the fragment's views.
        viewModel = ViewModelProviders.of(this).get(VerifyPhoneNumberModel::class.java)
        // The observers use the fragment as lifecycle owner, not the view, so they are attached
        // once per fragment instance, here rather than in onViewCreated.
        attachObservers()
        // This runs after the field's default, so a saved code replaces "+1". On first creation
        // there is no bundle and the default stays.
        savedInstanceState?.getString("country_code")?.let { mSelectedCountryCode = it }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("country_code", mSelectedCountryCode)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_verify_phone_number, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // getView() is null before this point, so the listeners can only be attached once the
        // layout has been inflated.
        setListeners()
        activity?.runOnUiThread {
            parentActivity()?.addRemoveSideMenuItem()
        }
    }

    override fun onResume() {
        super.onResume()
        // Each time this screen is shown, the announcement subscription flag is reset and the
        // stored guest name, email and id are dropped. The room list is cleared as well.
        Preferences.getPrefs()?.saveValue("pusher_subscribed_announcement", false)
        Preferences.getPrefs()?.clearValue("guest_name")
        Preferences.getPrefs()?.clearValue("guest_email")
        Preferences.getPrefs()?.clearValue("guest_id")
        parentActivity()?.lockUnlockSideMenu(Constants.UNLOCK_SIDE_MENU)
        activity?.let { Preferences.getPrefs()?.clearArrayListKey("okc_room_list", it) }
        // Shows the current code, including one restored from saved state in onCreate.
        getView()?.findViewById<CustomFontTextView>(R.id.txtCountryCode)?.let { it.text = mSelectedCountryCode }
    }

    private fun setListeners() {
        getView()?.findViewById<ConstraintLayout>(R.id.constraintRoot)?.setOnClickListener(this)
        getView()?.findViewById<AppCompatImageView>(R.id.imgDrawerIcon)?.setOnClickListener(this)
        getView()?.findViewById<ImageView>(R.id.imgBackIcon)?.setOnClickListener(this)
        getView()?.findViewById<CustomFontTextView>(R.id.txtCountryCode)?.setOnClickListener(this)
        getView()?.findViewById<CustomFontButton>(R.id.btnGetVerifyCode)?.setOnClickListener(this)
        // Formats typed digits into the mask as the user types. verifyCode later strips the
        // parentheses and hyphens this adds.
        getView()?.findViewById<CustomFontEditText>(R.id.edtEnterPhoneNumber)?.addTextChangedListener(MaskWatcher("(###)-###-####"))
        // The keyboard's Done action submits the same way as the button. Any other action returns
        // false, so default handling still runs.
        getView()?.findViewById<CustomFontEditText>(R.id.edtEnterPhoneNumber)?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                when (actionId) {
                    EditorInfo.IME_ACTION_DONE -> {
                        verifyCode()
                        return true
                    }
                }
                return false
            }
        })
    }


    /**
     * Called through CustomDialogCallBack. It requests coarse location only when that permission
     * is not yet granted, using request code 0.
     */
    override fun posBtnClickHandling() {
        activity?.let {
            if (ContextCompat.checkSelfPermission(
                            it,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                        it,
                        arrayOf<String>(Manifest.permission.ACCESS_COARSE_LOCATION),
                        0
                )
            }
        }
    }

    override fun okButtonClickHandling() {
    }

    override fun onDestroyView() {
        Log.e("ondestroy", "verify_ondestroy")
        super.onDestroyView()
    }

    //Get Auth Code from server
    private fun getAuthCode(phone: String) {
        viewModel.getAuthCode(phone)
    }

    //Attaching observers for handling the data
    private fun attachObservers() {
        // Any non-null status moves on to GetMyKeyFragment, carrying the number from the last
        // verifyCode call and the temp token, which may be null. The status is then cleared, so a
        // recreated screen does not move on again.
        val authCodeObserver = Observer<Status> { status ->
            status?.let {
                Log.e("Auth SUccess::", "Welcome : " + status.success)
                val getMyKeyFragment = GetMyKeyFragment()
                val bundle = Bundle()
                bundle.putString("phone_number", mPhoneNumber)
                bundle.putString("temp_token", status.data?.tempToken)
                getMyKeyFragment.arguments = bundle
                attachFragment(getMyKeyFragment, true)
                viewModel.response.value = null
            }
        }
        viewModel.response.observe(this, authCodeObserver)

        // Any non-null error text is shown in an alert dialog. A null value is ignored.
        viewModel.apiError.observe(this, Observer<String> {
            it?.let {
                Dialogs.showDialogForError(activity, true, activity?.resources?.getString(R.string.alert), it, activity?.resources?.getString(R.string.ok), "", false, true, null)
            }
        })

        // Only true shows the loader. False or null hides it.
        viewModel.isLoading().observe(this, Observer<Boolean> {
            if (it == true) {
                Utilities.showLoader(activity)
            } else {
                Utilities.hideLoader()
            }
        })
    }

    override fun onClick(v: View?) {
        //This is statement that used to hide Keyboard on clicking anywhere on view .
        Utilities.hideKeyboard(activity)
        Utilities.stopMultiClick(v)
        when (v?.id) {
            R.id.imgDrawerIcon -> {
                parentActivity()?.openCloseSideMenu()
            }
            R.id.btnGetVerifyCode -> {
                verifyCode()
            }
            R.id.txtCountryCode -> {
                //show country code dialog
                activity?.let {
                    CountryPicker.show(it.supportFragmentManager, object : CountryCallBack {
                        override fun onCountrySelected(country: Country?) {
                            // The picked code gets a "+" prefix and is shown at once. It reaches
                            // the bundle only when onSaveInstanceState next runs.
                            mSelectedCountryCode = "+" + country?.countryCode
                            getView()?.findViewById<CustomFontTextView>(R.id.txtCountryCode)?.let { it.text = mSelectedCountryCode }
                        }
                    }, false)
                }
            }
            R.id.imgBackIcon -> {
                goBack()
            }
        }

    }

    private fun verifyCode() {
        // Defaults to empty when no phone is stored, and in that case any number is allowed
        // through below.
        val loggedInPhone = Preferences.getPrefs()?.getString("logged_in_phone", "")
        Utilities.hideKeyboard(activity)
        val nonAlphanumericChars = "[^A-Za-z0-9 ]".toRegex()
        // The code is read from the displayed text rather than from mSelectedCountryCode, so
        // whatever the label shows is what gets sent.
        var code = getView()?.findViewById<CustomFontTextView>(R.id.txtCountryCode)?.text.toString()
        code = code.trim()
        var number = getView()?.findViewById<CustomFontEditText>(R.id.edtEnterPhoneNumber)?.text.toString()
        number = number.trim()
        // Removes every character except letters, digits and spaces. This strips the mask
        // characters, but spaces inside the number remain.
        number = nonAlphanumericChars.replace(number, "")
        // This is set before any check runs, so a failed check still leaves mPhoneNumber holding
        // the new value.
        mPhoneNumber = code + number
        // The checks run in order and stop at the first failure, each showing its own alert. The
        // request is sent only after all of them pass.
        if (code.isEmpty()) {
            Dialogs.showDialogForError(activity, true, activity?.resources?.getString(R.string.alert), activity?.resources?.getString(R.string.choose_country_code), activity?.resources?.getString(R.string.ok), "", false, true, null)
        } else if (number.isEmpty()) {
            Dialogs.showDialogForError(activity, true, activity?.resources?.getString(R.string.alert), activity?.resources?.getString(R.string.please_enter_mobile_number), activity?.resources?.getString(R.string.ok), "", false, true, null)
        } else if (number.length < 6) {
            Dialogs.showDialogForError(activity, true, activity?.resources?.getString(R.string.alert), activity?.resources?.getString(R.string.please_enter_valid_mobile_number), activity?.resources?.getString(R.string.ok), "", false, true, null)
        } else if (!Utilities.isOnline(activity)) {
            Dialogs.showDialogForError(activity, true, activity?.resources?.getString(R.string.alert), activity?.resources?.getString(R.string.no_internet), activity?.resources?.getString(R.string.ok), "", false, true, null)
        } else if (loggedInPhone?.isNotEmpty() == false || mPhoneNumber == loggedInPhone) {
            getAuthCode(if (mPhoneNumber != null) mPhoneNumber!! else "")
        } else {
            Dialogs.showDialogForError(activity, true, activity?.resources?.getString(R.string.alert), activity?.resources?.getString(R.string.already_setup), activity?.resources?.getString(R.string.ok), "", false, true, null)
        }
    }


}
