/*
 * Shows the guests a key is shared with and lets the user add or remove a guest, with the guest
 * count capped by a limit. The limit first comes from the fragment arguments, and later values
 * arrive as strings over EventBus. Every network call goes through ShareKeyModel. Its LiveData
 * results come back in attachObservers, which rebuilds the list, toggles the input row, shows
 * dialogs and drives the loader. Each successful add or remove, and the OK button of the callback
 * dialog, triggers a fresh list fetch. The list fetch needs authToken, which onResume reads before
 * it fetches.
 */
package com.miviza.code.ui.fragments.share_key

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.miviza.code.R
import com.miviza.code.adapter.ShareKeyAdapter
import com.miviza.code.callbacks.CustomDialogCallBack
import com.miviza.code.callbacks.RemoveShareGuest
import com.miviza.code.countrycodepicker.CountryPicker
import com.miviza.code.countrycodepicker.data.Country
import com.miviza.code.countrycodepicker.listeners.CountryCallBack
import com.miviza.code.data.modal.Status
import com.miviza.code.data.modal.share_guest.AddGuestRequest
import com.miviza.code.data.modal.share_guest.RemoveGuestRequest
import com.miviza.code.data.modal.share_guest.ShareGuest
import com.miviza.code.help.Dialogs
import com.miviza.code.help.Preferences
import com.miviza.code.help.utils.Constants
import com.miviza.code.help.utils.Utilities
import com.miviza.code.help.views.CustomFontButton
import com.miviza.code.help.views.CustomFontEditText
import com.miviza.code.help.views.CustomFontTextView
import com.miviza.code.ui.fragments.BaseFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as its own click listener, as the adapter's remove callback (RemoveShareGuest) and as the
 * confirm-dialog callback (CustomDialogCallBack). The remove flow therefore spans
 * removedShareGuest and posBtnClickHandling.
 */
class ShareKeyFragment : BaseFragment(), View.OnClickListener, RemoveShareGuest,
    CustomDialogCallBack {

    private lateinit var viewModel: ShareKeyModel

    /**
     * Backing list shared with mShareKeyAdapter. setAdapter creates it, and the list observer
     * clears and refills the same instance so the adapter keeps its reference.
     */
    private var mShareGuestList: ArrayList<ShareGuest>? = null
    private var mShareKeyAdapter: ShareKeyAdapter? = null
    /**
     * Holds the id passed to removedShareGuest until the user confirms in the dialog.
     * posBtnClickHandling then sends it.
     */
    private var mShareGuestSessionId: Int? = 0
    private var sessionId: Int? = 0
    private var mParentSessionId: Int? = 0
    /**
     * Set from the "guest_limit" argument and replaced by onShareKeyChange. It can be null only if
     * there are no arguments.
     */
    private var guestLimit: Int? = 0
    private var authToken: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observers are attached here with the fragment as lifecycle owner, once per fragment
        // instance. They are not re-attached each time the view is recreated.
        viewModel = ViewModelProviders.of(this).get(ShareKeyModel::class.java)
        attachObservers()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_share_key, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val bundle = arguments
        // Registered here and unregistered in onDestroyView, so events reach onShareKeyChange only
        // while a view exists for its requireView calls.
        EventBus.getDefault().register(this)
        // Bundle.getInt gives 0 for a missing key. A null arguments bundle leaves these fields
        // null.
        sessionId = bundle?.getInt("session_id")
        mParentSessionId = bundle?.getInt("parent_session_id")
        guestLimit = bundle?.getInt("guest_limit")
        requireView().findViewById<CustomFontTextView>(R.id.txtMsg)?.text =
            "${activity?.resources?.getString(R.string.share_key_msg)} $guestLimit ${activity?.resources?.getString(R.string.additional_guest)}"

        setListeners()
        setAdapter()

    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, before the list is refetched.
        Constants.NOTIFICATION_TYPE = "0"
        parentActivity()?.lockUnlockSideMenu(Constants.LOCK_SIDE_MENU)
        // Must be read before getShareGuestList, which passes authToken to the view model. A
        // missing token becomes an empty string.
        authToken = Preferences.prefs?.getString("auth_token", "")
        getShareGuestList()

    }

    override fun onPause() {
        super.onPause()
        // Undoes the lock taken in onResume, so the side menu is locked only while this screen is
        // in front.
        parentActivity()?.lockUnlockSideMenu(Constants.UNLOCK_SIDE_MENU)
    }

    private fun setListeners() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.pullToRefresh)
            ?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    // Starts a new fetch. The spinner is cleared later by the list or error
                    // observer, not here.
                    getShareGuestList()

                    Utilities.hideLoader()
                }
            })
        // The root layout has no branch in onClick. Tapping it only hides the keyboard.
        requireView().findViewById<ConstraintLayout>(R.id.constraintRoot)?.setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imgBackIcon)?.setOnClickListener(this)
        requireView().findViewById<CustomFontTextView>(R.id.txtCountryPicker)
            ?.setOnClickListener(this)
        requireView().findViewById<CustomFontButton>(R.id.imgAddBtn)?.setOnClickListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Receives the new guest limit as a String on the main thread. The value must parse as an Int,
     * or toInt throws NumberFormatException.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShareKeyChange(data: String) {
        Log.e("guestlinitshare", data.toString())
        // Stored so that later list refreshes cap the rows at this new limit.
        guestLimit = data.toInt()
        requireView().findViewById<CustomFontTextView>(R.id.txtMsg)?.text =
            "${activity?.resources?.getString(R.string.share_key_msg)} $data ${activity?.resources?.getString(R.string.additional_guest)}"

        // A limit of "0" hides the input row whatever the current row count.
        if (data == "0") {
            requireView().findViewById<ConstraintLayout>(R.id.constraintInputField)?.visibility =
                View.GONE
        } else {
            // The input row is hidden when the row count reaches or passes the new limit. A lower
            // count shows it.
            if (mShareGuestList?.size ?: 0 >= guestLimit ?: 0) {
                requireView().findViewById<ConstraintLayout>(R.id.constraintInputField)?.visibility =
                    View.GONE
            } else {
                requireView().findViewById<ConstraintLayout>(R.id.constraintInputField)?.visibility =
                    View.VISIBLE
            }
        }


    }

    private fun setAdapter() {
        mShareGuestList = ArrayList()

        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recylerShareGuest)?.setLayoutManager(
            layoutManager
        )
        mShareKeyAdapter = ShareKeyAdapter(activity, mShareGuestList, this)
        requireView().findViewById<RecyclerView>(R.id.recylerShareGuest)?.setAdapter(
            mShareKeyAdapter
        )
    }

    private fun attachObservers() {
        // Runs for every list response. Each one replaces the whole list rather than appending to
        // it.
        viewModel.getShareGuestListResponse().observe(this, Observer<ShareGuest> { data ->
            if (data != null) {

                // Stops the pull-to-refresh spinner when a swipe started this fetch.
                if (requireView().findViewById<SwipeRefreshLayout>(R.id.pullToRefresh)
                        ?.isRefreshing() == true
                ) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.pullToRefresh)
                        ?.isRefreshing = false
                }
                mShareGuestList?.clear()
                Log.e("share list success :: ", data?.success.toString() + "")

                // Row count is capped by the guest limit, or by 4 when the limit is null, and the
                // result is the last loop index, not a count. With guestLimit 3 and 5 returned
                // entries, lastIndex is 2 and 0..2 adds 3 rows. With 0 entries, it is -1 and 0..-1
                // adds nothing.
                val lastIndex: Int = if (data?.data?.size ?: 0 >= guestLimit ?: 4) {
                    requireView().findViewById<ConstraintLayout>(R.id.constraintInputField)?.visibility =
                        View.GONE
                    (guestLimit ?: 4).minus(1)
                } else {
                    requireView().findViewById<ConstraintLayout>(R.id.constraintInputField)?.visibility =
                        View.VISIBLE
                    (data?.data?.size ?: 0).minus(1)
                }

                // One row per shared guest, capped at the guest limit
                for (value: Int in 0..lastIndex) {
                    // The same response object is added for each row, so rows in mShareGuestList
                    // differ only by their position.
                    mShareGuestList?.add(data)
                }

                mShareKeyAdapter?.notifyDataSetChanged()
            }
        })
        // Add succeeded. The dialog, the input clear and the refetch happen in that order.
        viewModel.getAddShareGuestResponse().observe(this, Observer<Status> { data ->
            if (data != null) {
                val success: String? = activity?.resources?.getString(R.string.success)
                var message: String = data.data?.message.toString()

                // Without a server message, the text is built from the picker text and the typed
                // number. For example, "+1" and "5550100" give "Key Shared with +15550100
                // Successfuly.".
                if (data.data?.message == null) {
                    message =
                        "Key Shared with ${requireView().findViewById<CustomFontTextView>(R.id.txtCountryPicker)?.text.toString()
                            .trim()}${requireView().findViewById<CustomFontEditText>(R.id.edtMobile)?.text.toString()
                            .trim()}  Successfuly."

                }

                val ok: String? = activity?.resources?.getString(R.string.ok)
                // A null callback is passed, so this dialog does not call back into
                // posBtnClickHandling or okButtonClickHandling.
                Dialogs.showDialogForError(
                    activity,
                    true,
                    success,
                    message,
                    ok,
                    "",
                    false,
                    true,
                    null
                )

                // The inputs are cleared after the message is built, because the fallback message
                // reads them.
                requireView().findViewById<CustomFontEditText>(R.id.edtName)?.setText("")
                requireView().findViewById<CustomFontEditText>(R.id.edtMobile)?.setText("")

                getShareGuestList()
            }
        })
        viewModel.getRemoveShareGuestResponse()
            .observe(this, Observer<Status> { data ->
                if (data != null) {
                    // Removal succeeded, so the list is refetched instead of the row being dropped
                    // locally.
                    getShareGuestList()
                }
            })
        // The spinner is stopped even when the error value is null. Only a non-null error shows a
        // dialog.
        viewModel.getApiError().observe(this, Observer<String> { data ->
            if (requireView().findViewById<SwipeRefreshLayout>(R.id.pullToRefresh)
                    ?.isRefreshing() == true
            ) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.pullToRefresh)
                    ?.isRefreshing = false
            }

            if (data != null) {
                Log.e("Auth Error::", data + "")
                val error: String? = activity?.resources?.getString(R.string.error)
                val ok: String? = activity?.resources?.getString(R.string.ok)

                Dialogs.showDialogForError(
                    activity,
                    true,
                    error,
                    data,
                    ok,
                    "",
                    false,
                    true,
                    null
                )
            }
        })
        // Both true and false arrive here. A null value hides the loader, the same as false.
        viewModel.isLoading().observe(this, Observer<Boolean> { isLoading ->
            if (isLoading == true) {
                Utilities.showLoader(activity)
            } else {
                Utilities.hideLoader()
            }
        })
    }

    private fun getShareGuestList() {
        viewModel.getShareGuestList(activity, authToken)
    }

    /**
     * Checks connectivity first, then validates the fields in this order: name, mobile empty,
     * mobile length. Only input that passes every check reaches the view model.
     */
    private fun addShareGuest() {
        if (!Utilities.isOnline(activity)) {
            Dialogs.showDialogForError(
                activity,
                true,
                activity?.resources?.getString(R.string.alert),
                activity?.resources?.getString(R.string.no_internet),
                activity?.resources?.getString(R.string.ok),
                "",
                false,
                true,
                null
            )
            return
        }

        val guestName = requireView().findViewById<CustomFontEditText>(R.id.edtName)?.text?.toString()?.trim()
        val guestMobileCode = requireView().findViewById<CustomFontTextView>(R.id.txtCountryPicker)?.text?.toString()?.trim()
        val guestMobileNumber = requireView().findViewById<CustomFontEditText>(R.id.edtMobile)?.text?.toString()?.trim()
        // Joins the picker text, such as "+1", with the typed digits. If a view is missing, the
        // string "null" ends up in the joined text.
        val guestMobile = guestMobileCode + guestMobileNumber

        // Built before validation but sent only after every check passes.
        val reqObj = AddGuestRequest(guestName, guestMobile)
        // A null name (field not found) is not caught here, because null?.isEmpty() == true is
        // false.
        if (guestName?.isEmpty() == true) {
            Dialogs.showDialogForError(
                activity,
                true,
                activity?.resources?.getString(R.string.alert),
                activity?.resources?.getString(R.string.please_enter_share_name),
                activity?.resources?.getString(R.string.ok),
                "",
                false,
                true,
                null
            )
            return
        } else if (requireView().findViewById<CustomFontEditText>(R.id.edtMobile)?.text?.toString()
                ?.trim()?.isEmpty() == true
        ) {
            Dialogs.showDialogForError(
                activity,
                true,
                activity?.resources?.getString(R.string.alert),
                activity?.resources?.getString(R.string.please_enter_mobile_number),
                activity?.resources?.getString(R.string.ok),
                "",
                false,
                true,
                null
            )
            return
        } else if (requireView().findViewById<CustomFontEditText>(R.id.edtMobile)?.text?.toString()
                ?.trim()?.length ?: 0 < 6
        ) {
            Dialogs.showDialogForError(
                activity,
                true,
                activity?.resources?.getString(R.string.alert),
                activity?.resources?.getString(R.string.please_enter_valid_mobile_number),
                activity?.resources?.getString(R.string.ok),
                "",
                false,
                true,
                null
            )
            return
        }

        viewModel.addShareGuest(
            activity,
            authToken,
            reqObj
        )


    }

    /**
     * Called by the adapter. Nothing is sent yet; the request goes out only when the user
     * confirms.
     */
    override fun removedShareGuest(shareGuestId: Int?) {
        if (!Utilities.isOnline(activity)) {
            Dialogs.showDialogForError(
                activity,
                true,
                activity?.resources?.getString(R.string.alert),
                activity?.resources?.getString(R.string.no_internet),
                activity?.resources?.getString(R.string.ok),
                "",
                false,
                true,
                null
            )
            return
        }

        // This fragment is passed as the dialog callback, so confirming leads to
        // posBtnClickHandling.
        Dialogs.showDialogForError(
            activity,
            true,
            activity?.resources?.getString(R.string.alert),
            activity?.resources?.getString(R.string.remove_share_guest_confirm_msg),
            activity?.resources?.getString(R.string.confirm),
            "",
            false,
            false,
            this
        )
        // Stored right after the dialog is shown. The user cannot confirm until after this method
        // returns, so the id is set by then.
        mShareGuestSessionId = shareGuestId
    }

    /**
     * Sends the id saved by the most recent removedShareGuest call. If no removal was started, it
     * sends the initial 0.
     */
    override fun posBtnClickHandling() {

        val reqObj = RemoveGuestRequest(mShareGuestSessionId)


        viewModel.removeShareGuest(activity, authToken, reqObj)
    }

    override fun okButtonClickHandling() {
        // The dialog's OK button refetches the list so the rows match the server.
        getShareGuestList()
    }

    override fun onClick(v: View?) {
        // Runs for every click, including the root layout, before the branch on the view id.
        Utilities.hideKeyboard(activity)
        when (v?.id) {
            R.id.txtCountryPicker -> {
                // CountryPicker needs the activity's fragment manager, so nothing opens once the
                // fragment is detached.
                if (activity != null) {
                    CountryPicker.show(
                        activity?.supportFragmentManager,
                        object : CountryCallBack {
                            override fun onCountrySelected(country: Country?) {
                                requireView().findViewById<CustomFontTextView>(R.id.txtCountryPicker)
                                    ?.text = "+" + country?.countryCode
                            }
                        },
                        false
                    )


                }
            }

            R.id.imgBackIcon -> {
                activity?.onBackPressed()
            }

            R.id.imgAddBtn -> {
                addShareGuest()
            }
        }
    }
}
