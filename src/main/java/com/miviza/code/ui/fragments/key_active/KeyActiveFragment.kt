/*
 * Shows a hotel guest's mobile key and drives the OpenKeyManager SDK from session setup to opening
 * a lock over Bluetooth. onResume authenticates with a saved SDK token, or asks the view model to
 * create a session whose observer saves the token and authenticates. The SDK then answers through
 * the OpenKeyCallBack overrides: sessionResponse refreshes the booking, and keyStatus initializes
 * the SDK, which leads on to initializationSuccess, getKey and isKeyAvailable. State is shared
 * through Preferences keys such as device_have_key, sdk_token and auth_token, through the
 * GetBooking singleton and through Constants flags. A tap on the open button passes Bluetooth, key
 * and permission checks; startScanningAnimation then shows a circular reveal, posts a 12 s timeout
 * and starts the scan, which ends through stopScan or the timeout.
 */
package com.miviza.code.ui.fragments.key_active

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Display
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.miviza.code.R
import com.miviza.code.help.CircleImageView
import com.miviza.code.help.Dialogs
import com.miviza.code.help.Preferences
import com.miviza.code.help.revealanimation.CircularAnimationUtils
import com.miviza.code.help.singleton.GetBooking
import com.miviza.code.help.singleton.GetHotelDetail
import com.miviza.code.help.utils.Constants
import com.miviza.code.help.utils.Utilities
import com.miviza.code.help.views.CustomFontTextView
import com.miviza.code.ui.fragments.BaseFragment
import com.miviza.code.ui.fragments.VideoPlayerFragment
import com.miviza.code.ui.fragments.WebView
import com.miviza.code.ui.fragments.hotel_detail.HotelDetailFragment
import com.miviza.code.ui.fragments.promotions.PromotionsFragment
import com.miviza.code.ui.fragments.response_status.ResponseStatusFragment
import com.miviza.code.ui.fragments.share_key.ShareKeyFragment
import com.miviza.sdk.OpenKeyManager
import com.miviza.sdk.api.response.session.SessionResponse
import com.miviza.sdk.interfaces.OpenKeyCallBack
import com.pusher.pushnotifications.PushNotifications
import com.skyfishjy.library.RippleBackground

import org.greenrobot.eventbus.EventBus

/**
 * Passes this as the SDK callback to initialize, authenticate, getKey and startScanning, and
 * registers it in setListeners as the click listener of every menu view. stopScan, isKeyAvailable
 * and keyErrorOrNetworkFailDialog do their view work through runOnUiThread.
 */
class KeyActiveFragment : BaseFragment(), OpenKeyCallBack, View.OnClickListener {

    /**
     * Hotel phone from the booking. Dialogs get it as their phone argument, with "" when it is
     * null.
     */
    private var hotelPhone: String? = null
    /**
     * bottomSheetExpand clears it and bottomSheetCollapsed sets it again, so it is false only
     * while the sheet is expanded.
     */
    private var isTouchable: Boolean = true
    /**
     * Lock video URL from the booking's lock vendor model, or "" when absent. The lock video menu
     * passes it to VideoPlayerFragment.
     */
    private var mVideoUrl: String? = null
    /**
     * Set in setBottomSheetAndCallBackBottomSheetBehaviour. Until then, the expand and collapse
     * helpers change only views, because their state writes are safe calls.
     */
    private var mBottomSheetBehavior: BottomSheetBehavior<*>? = null
    /**
     * Starts at 1, but setBookingData overwrites it from the booking, possibly with null.
     * Navigation puts 0 in the bundle for null.
     */
    private var mHotelId: Int? = 1
    /**
     * Parent session id from the booking. A value above 0 makes the share key tap open a status
     * screen instead of the share screen.
     */
    private var mParentId: Int? = 0
    /**
     * Booking read from GetBooking in setBookingData and isKeyAvailable. When the singleton holds
     * none it is null, and the safe calls turn that into defaults.
     */
    private var booking: SessionResponse? = null
    private var mCountryId: Int? = Constants.COUNTRY_ID
    /**
     * Mobile key status id from the booking, or 0 when missing. The code treats 3 as a key issued
     * to the account: below 3 the creating-key animation restarts, and any value other than 3
     * makes keyStatus initialize the SDK again.
     */
    private var mMobileKeyStatus: Int = 0
    /**
     * Both tokens are read from Preferences in onViewCreated, "" when unset. A non-empty sdkToken
     * authenticates the SDK directly; otherwise a non-empty authToken creates a session that
     * yields a new sdk token.
     */
    private var authToken: String? = null
    private var sdkToken: String? = null
    /**
     * Set to true in onCreate and passed as the third argument of every authenticate call here.
     */
    private var mEnvironmentType = false
    /**
     * Null on a device without Bluetooth, and then the open button does nothing.
     */
    private var mBluetoothAdapter: BluetoothAdapter? = null
    private lateinit var viewModel: KeyActiveModel
    /**
     * Screen size in pixels, taken in onViewCreated. reveal uses it for the final circle radius;
     * it stays 0 if no display was found.
     */
    private var mScreenHeight: Int = 0
    private var mScreenWidth: Int = 0
    /**
     * True from startScanningAnimation until stopScanningAnimation.
     */
    private var isScanning = false
    /**
     * Scan timeout in milliseconds. Twelve seconds after a scan starts, runnable ends it as not
     * opened, unless stopScanningAnimation has removed it first.
     */
    private val SCANNING_TIME = 12000

    /**
     * Created on the first scan and reused afterwards, so removeCallbacks in stopScanningAnimation
     * runs on the same handler the timeout was posted to.
     */
    private var mHandler: Handler? = null
    private var mDisplay: Display? = null
    /**
     * Text shown on the reveal overlay while scanning. It takes keyScreenPhrase only when that is
     * not blank, otherwise the previous value stays. Offline with no booking, it becomes the
     * hold_your_phone string.
     */
    private var mKeyAnimationTag: String? = null
    /**
     * Lock vendor title, or "" when absent. It is compared in upper case with "OKC", so "okc"
     * matches too.
     */
    private var mLockVendor: String? = null
    /**
     * Room title, shown on screen and passed to startScanning as the room to open.
     */
    private var mOkcSelectedRoomNumber: String = ""
    /**
     * Wifi text from Preferences in onResume or from the hotel detail response. When the wifi menu
     * is tapped, an empty or null value is replaced with wifi_not_msg.
     */
    private var mWifiInfo: String? = null

    /**
     * Timeout body: ends the scan as not opened, so the overlay hides without the success state.
     */
    private val runnable = object : Runnable {
        override fun run() {
            stopScanningAnimation(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mEnvironmentType = true
        // The model is scoped to this fragment. attachObservers runs here with the fragment as
        // lifecycle owner, so each observer is added once per fragment and not again each time the
        // view is recreated.
        viewModel = ViewModelProviders.of(this).get(KeyActiveModel::class.java)
        attachObservers()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_key_active, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.e("KeyActive onCreate", "Called")
        // onViewCreated runs after onCreateView, so the view!! lookups in setListeners,
        // setBookingData and the animation helpers find a view here.
        setListeners()
        // Tints the drawables of the four menu texts. Skipped when the fragment has no activity.
        activity?.let { Utilities.setDrawableColor(it, view.findViewById<TextView>(R.id.txtShareKey)) }
        activity?.let { Utilities.setDrawableColor(it, view.findViewById<TextView>(R.id.txtChat)) }
        activity?.let { Utilities.setDrawableColor(it, view.findViewById<TextView>(R.id.txtCheckout)) }
        activity?.let { Utilities.setDrawableColor(it, view.findViewById<TextView>(R.id.txtBottomMenu)) }
        // Nullable: null when Preferences.prefs is null. Then neither isDeviceHaveKey == true nor
        // isDeviceHaveKey == false holds.
        val isDeviceHaveKey = Preferences.prefs?.getBoolean("device_have_key", false)
        authToken = Preferences.prefs?.getString("auth_token", "")
        sdkToken = Preferences.prefs?.getString("sdk_token", "")
        // Returns null when the device has no Bluetooth adapter.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // Must run before the check below, because it sets booking and mMobileKeyStatus from
        // GetBooking.
        setBookingData()
        // With status 3 and a stored key, the SDK is initialized (it reports back through
        // initializationSuccess or initializationFailure) and the creating-key layout is hidden.
        // Otherwise the animation starts. Offline without a stored key, an error dialog shows.
        // Offline with a stored key, clearKeyAnimation hides the layout and shows no dialog,
        // because it reads device_have_key as true.
        if (mMobileKeyStatus == 3 && isDeviceHaveKey == true) {
            OpenKeyManager.getInstance().initialize(this)
            clearKeyAnimation()
        } else {
            startKeyAnimation()
            if (!Utilities.isOnline(activity)) {
                if (isDeviceHaveKey == false) {
                    Dialogs.showDialogForError(
                            activity,
                            true,
                            activity?.resources?.getString(R.string.alert),
                            activity?.resources?.getString(R.string.no_internet),
                            activity?.resources?.getString(R.string.ok),
                            "",
                            true,
                            true,
                            null
                    )
                    // Posted to the main looper, so the clear runs in a later message rather than
                    // inside this onViewCreated pass.
                    Handler().post { view.findViewById<ImageView>(R.id.imgTopKey)?.clearAnimation() }
                } else {
                    clearKeyAnimation()
                }
            }
        }
        // The layout is made visible, but the next call puts its behavior into STATE_HIDDEN.
        view.findViewById<ConstraintLayout>(R.id.bottomSheet)?.visibility = View.VISIBLE
        setBottomSheetAndCallBackBottomSheetBehaviour()
        Log.e("Noti Keyactive", Constants.NOTIFICATION_TYPE + " ")
        // Type 6 opens hotel detail and type 7 the share key screen. onClick sets the type back to
        // "0", so a later recreation of the view does not repeat the navigation.
        notificationHandling(Constants.NOTIFICATION_TYPE.toInt())
        val point = Point()
        mDisplay = activity?.windowManager?.defaultDisplay
        // If no display is found, point stays at 0,0 and both sizes are 0.
        mDisplay?.getSize(point)
        mScreenWidth = point.x
        mScreenHeight = point.y
    }

    /**
     * Any other value, null included, does nothing. onViewCreated calls it after the bottom sheet
     * behavior exists, so the collapse here takes effect.
     */
    fun notificationHandling(notiType: Int?) {
        if (notiType == 6) {
            bottomSheetCollapsed()
            navigateToHotelDetail()
        } else if (notiType == 7) {
            navigateToShareKey()
        }
    }

    /**
     * Grows the reveal overlay out of the open button. The start radius is half the button height.
     * The end radius comes from hypo of the distances from the overlay's window position to the
     * screen's right and bottom edges: for an overlay at 0,300 on a 1080 by 1920 screen, that is
     * 1080 and 1620. The key icon starts pulsing 1 s later.
     */
    private fun reveal() {
        val coordinate = IntArray(2)
        view!!.findViewById<View>(R.id.reveal)?.getLocationInWindow(coordinate)
        view!!.findViewById<View>(R.id.reveal)?.findViewById<CustomFontTextView>(R.id.txt_tap_phone)?.text = mKeyAnimationTag
        val finalRadius = CircularAnimationUtils.hypo(mScreenWidth - coordinate[0], mScreenHeight - coordinate[1])
        val openButton = view!!.findViewById<AppCompatImageView>(R.id.imgOpenBtn)
        val center = CircularAnimationUtils.getCenter(openButton, view!!.findViewById<View>(R.id.reveal)?.parent as View)
        val anim = CircularAnimationUtils.createCircularReveal(view!!.findViewById<View>(R.id.reveal),
                center[0].toInt(), center[1].toInt(),
                if (openButton != null) openButton.height / 2.toFloat() else 0f, finalRadius
        )
        anim.interpolator = AccelerateDecelerateInterpolator()
        // The duration comes from the reveal_timer integer resource.
        anim.duration = resources.getInteger(R.integer.reveal_timer).toLong()
        anim.start()
        Handler().postDelayed(
                {
                    view?.findViewById<View>(R.id.reveal)
                            ?.findViewById<AppCompatImageView>(R.id.btn_key)
                            ?.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.anim_pulsate))
                }, 1000)
    }

    /**
     * On success the phone vibrates, and the success state stays for 2 s before hideSuccessLayout
     * hides the overlay. Otherwise the overlay hides at once.
     */
    private fun unReveal(isDoorOpened: Boolean) {
        if (isDoorOpened) {
            Utilities.vibrate(activity)
            showSuccessLayout()
            Handler().postDelayed(
                    {
                        hideSuccessLayout()
                    }, 2000
            )
        } else {
            hideSuccessLayout()
        }
    }

    private fun navigateToHotelDetail() {
        val fragment = activity?.supportFragmentManager?.findFragmentById(R.id.container)
        // Skipped when the container already shows hotel detail, so a repeated notification or tap
        // does not stack a second copy.
        if (fragment !is HotelDetailFragment) {
            val hotelDetailFragment = HotelDetailFragment()
            val bundle = Bundle()
            bundle.putBoolean("from_keyactives", true)
            bundle.putInt("hotel_id", mHotelId ?: 0)
            hotelDetailFragment.arguments = bundle
            attachFragment(hotelDetailFragment, true)
        }
    }

    private fun navigateToShareKey() {
        // The guest limit leaves out the main guest: a room limit of 4 gives 3, and a missing
        // limit falls back to 1, giving 0.
        val limit = booking?.data?.hotelRoom?.guestsLimit ?: 1
        val guestLimit = limit - 1
        val fragment = activity?.supportFragmentManager?.findFragmentById(R.id.container)
        // Same guard as in navigateToHotelDetail: no second ShareKeyFragment on top of one already
        // shown.
        if (fragment !is ShareKeyFragment) {
            val shareKeyFragment = ShareKeyFragment()
            val bundle = Bundle()
            bundle.putInt("parent_session_id", mParentId ?: 0)
            bundle.putInt("session_id", booking?.data?.id ?: 0)
            bundle.putInt("guest_limit", guestLimit)
            shareKeyFragment.arguments = bundle
            attachFragment(shareKeyFragment, true)
        }

    }

    private fun attachObservers(): Unit {
        // When a session is created, the new SDK token is saved and IS_CREATE_SESSION_ALREADY_HIT
        // is cleared, so createSession may send again. booking_not_found is reset, and the SDK is
        // authenticated, which leads to sessionResponse.
        viewModel.createSessionResponse.observe(
                this, Observer { createSessionResponse ->
            if (createSessionResponse != null) {
                val token = createSessionResponse.data?.token
                Preferences.prefs?.saveValue("sdk_token", token)
                Constants.IS_CREATE_SESSION_ALREADY_HIT = false
                Preferences.prefs?.saveValue("booking_not_found", false)
                Log.e("environment", mEnvironmentType.toString())
                OpenKeyManager.getInstance().authenticate(token, this, mEnvironmentType)
            }
        }
        )

        viewModel.hotelDetailresponse.observe(
                this, Observer { hotelDetailResponse ->
            if (hotelDetailResponse != null && isAdded) {
                // Everything below, the singleton and the wifi text included, is stored only when
                // the response has at least one hotel image. The first image becomes the lodge
                // image that setBookingData loads on later runs.
                if (hotelDetailResponse.hotelDetailData?.hotelImages != null && hotelDetailResponse.hotelDetailData?.hotelImages!!.isNotEmpty() && activity != null) {


                    GetHotelDetail.getInstance().hotelInfo = hotelDetailResponse
                    Utilities.saveHotelInfoToLocal(hotelDetailResponse)
                    mWifiInfo = hotelDetailResponse.hotelDetailData?.wifi
                    Preferences.prefs?.saveValue("wifi_info", mWifiInfo)
                    Preferences.prefs?.saveValue("lodge_img_url", hotelDetailResponse.hotelDetailData?.hotelImages?.get(0)?.fullImageUrl)
                    val fullImageUrl = hotelDetailResponse.hotelDetailData?.hotelImages?.get(0)?.fullImageUrl
                    Utilities.setImageByGlide(activity, fullImageUrl
                            ?: "", view!!.findViewById(R.id.imgHotelImage))
                }
            }
        }
        )

        // A 401 from another view model call creates a new session when an auth token exists.
        // Other codes are ignored here.
        viewModel.apiError.observe(this, Observer {
            if (it != null) {
                when (it) {
                    "401" -> {
                        if (!authToken.isNullOrEmpty()) {
                            createSession(authToken)
                        }
                    }
                }
            }
        })

        // A 401 on session creation shows the new-device dialog and empties auth_token in
        // Preferences. Any other code shows the key-expired screen.
        viewModel.createSessionApiError.observe(this, Observer {
            if (it != null) {
                when (it) {
                    "401" -> {
                        Log.e("aviii", "aviii")
                        Dialogs.showDialogForNewDeviceLoginError(activity)
                        Preferences.prefs?.saveValue("auth_token", "")
                    }
                    else -> showKeyExpireScreen()
                }
            }
        })

        // The loader follows isLoading, and null counts as not loading.
        viewModel.isLoading.observe(this, Observer {
            if (it == true) {
                Utilities.showLoader(activity)
            } else {
                Utilities.hideLoader()
            }
        })

    }

    /**
     * The wifi text is refreshed before the online check, so it also updates offline. Offline
     * nothing else happens. Online, the saved sdkToken field is preferred, and a session is
     * created only when there is no token.
     */
    override fun onResume() {
        super.onResume()
        mWifiInfo = Preferences.prefs?.getString("wifi_info", "")
        if (!Utilities.isOnline(activity)) {
            return
        }
        if (!sdkToken.isNullOrEmpty()) {
            OpenKeyManager.getInstance().authenticate(sdkToken, this, mEnvironmentType)
        } else {
            if (!authToken.isNullOrEmpty()) {
                createSession(authToken)
            }
        }
    }

    /**
     * Guarded by a global flag: once a request is sent, later calls do nothing. Only the
     * createSessionResponse observer clears the flag again.
     */
    private fun createSession(authToken: String?) {
        if (!Constants.IS_CREATE_SESSION_ALREADY_HIT) {
            viewModel.createSession(activity, authToken)
            Constants.IS_CREATE_SESSION_ALREADY_HIT = true
        }
    }

    /**
     * Copies the GetBooking booking into fields, views and Preferences. Every view lookup here
     * uses view!!, so it needs a view; sessionResponse checks for one before calling it.
     */
    private fun setBookingData() {
        booking = GetBooking.getInstance().booking
        mCountryId = booking?.data?.hotel?.countryId
        mHotelId = booking?.data?.hotel?.id
        mVideoUrl = booking?.data?.hotel?.lockVendorModel?.videoUrl ?: ""
        mLockVendor = booking?.data?.hotel?.lockVendorModel?.lockVendor?.title ?: ""
        mOkcSelectedRoomNumber = booking?.data?.hotelRoom?.title ?: ""
        val keyAnimationTag = booking?.data?.hotel?.lockVendorModel?.keyScreenPhrase
        // A blank phrase keeps the tag already set.
        if (!keyAnimationTag.isNullOrBlank()) {
            mKeyAnimationTag = keyAnimationTag
        }
        val showMessage = booking?.data?.hotel?.lockVendorModel?.stayScreenPhrase
        if (!showMessage.isNullOrBlank()) {
            view!!.findViewById<CustomFontTextView>(R.id.txtOpenBtnMsg)?.text = showMessage
        }

        Preferences.prefs?.saveValue("hotel_id", mHotelId)
        view!!.findViewById<CustomFontTextView>(R.id.txtRoomNumber)?.text = mOkcSelectedRoomNumber
        hotelPhone = booking?.data?.hotel?.phone
        mParentId = booking?.data?.parentSessionId
        Preferences.prefs?.saveValue("guest_id", booking?.data?.guestId)
        Preferences.prefs?.saveValue("BOOKED_hotel_id", booking?.data?.hotel?.id)
        Preferences.prefs?.saveValue("BOOKED_hotel_country_id", mCountryId)
        Preferences.prefs?.saveValue("lodge_phone", hotelPhone)
        Preferences.prefs?.saveValue("lodge_name", booking?.data?.hotel?.name)
        Preferences.prefs?.saveValue("review_url", booking?.data?.hotel?.reviewUrl)
        val timeZone = booking?.data?.hotel?.timezone
        // Check-out date and time are formatted in the hotel's timezone. With no timezone, both
        // texts are set to null.
        view!!.findViewById<CustomFontTextView>(R.id.txtCheckOutDate)?.text =
                if (timeZone != null) Utilities.convertStringCountryToStringTime(booking?.data?.checkOut ?: "",
                        "dd MMM yyyy", timeZone) else null
        view!!.findViewById<CustomFontTextView>(R.id.txtCheckOutTime)?.text =
                if (timeZone != null) Utilities.convertStringCountryToStringTime(booking?.data?.checkOut ?: "",
                        "hh:mm a", timeZone) else null

        // With no booking and no network, fixed strings replace the vendor phrases.
        if (booking == null && !Utilities.isOnline(activity)) {
            mKeyAnimationTag = activity?.resources?.getString(R.string.hold_your_phone)
            view!!.findViewById<CustomFontTextView>(R.id.txtOpenBtnMsg)?.text = activity?.resources?.getString(R.string.open_btn_msg)
        }

        // 0 when the booking or its status is missing, which counts as no key in the checks that
        // follow.
        mMobileKeyStatus = booking?.data?.mobileKeyStatusId?:0
        Log.e("KEY_STATUES keyctive", "" + mMobileKeyStatus)
        // Uses the image URL saved by the hotel-detail observer, so the last known hotel image
        // shows before a new detail response arrives.
        val lodgeUrl =  Preferences.prefs?.getString("lodge_img_url", "")
        Utilities.setImageByGlide(activity, lodgeUrl, view!!.findViewById(R.id.imgHotelImage))
        val limit = booking?.data?.hotelRoom?.guestsLimit ?: 1
        val guestLimit = (limit - 1).toString()
        // Posts the guest limit as a String on the default EventBus, for example "2" for a room
        // limit of 3.
        EventBus.getDefault().post(guestLimit)
        Preferences.prefs?.saveValue("expire_dilog_visible", false)
    }

    override fun sessionResponse(sessionResponse: SessionResponse?) {
        Log.e("seesispopnsekeystatu", sessionResponse?.data?.mobileKeyStatusId.toString())

        // The session is stored in GetBooking and saved locally before the view check, so a later
        // setBookingData reads it.
        GetBooking.getInstance().booking = sessionResponse
        Utilities.saveBookingToLocal(sessionResponse)
        // On the back stack there is no view: the booking is kept, and the screen reads the
        // session again when it is shown.
        if (view == null) return
        setBookingData()
        // Subscribes to the hotel's announcement interest once. sessionFailure sets the flag back
        // to false on a 401.
        if (Preferences.prefs?.getBoolean("pusher_subscribed_announcement", false) == false) {
            PushNotifications.addDeviceInterest("hotel_" + sessionResponse?.data?.hotelId + "_newannouncement")
            Preferences.prefs?.saveValue("pusher_subscribed_announcement", true)
        }
        mMobileKeyStatus = sessionResponse?.data?.mobileKeyStatusId?:0
        // Below status 3, device_have_key is reset to false and the sheet is collapsed, so
        // keyStatus below initializes the SDK again.
        if (mMobileKeyStatus < 3) {
            startKeyAnimation()
            Preferences.prefs?.saveValue("device_have_key", false)
            bottomSheetCollapsed()
        }
        if (Preferences.prefs != null) {
            val firstName = sessionResponse?.data?.guest?.firstName
            // The first name comes from the new session and the last name from booking, which
            // setBookingData just read from the same session. A null part is written as the text
            // "null".
            val lastName = booking?.data?.guest?.lastName?.trim()
            Preferences.prefs?.saveValue("guest_name", "$firstName $lastName")
        }
        Preferences.prefs?.saveValue("guest_email", sessionResponse?.data?.guest?.email)
        // keyStatus may initialize the SDK. After that, hotel detail is fetched with the session's
        // country and hotel ids.
        keyStatus()
        viewModel.getHotelDetail(sessionResponse?.data?.hotel?.countryId, sessionResponse?.data?.hotel?.id)
    }

    override fun initializationSuccess() {
        // Fetching the key reports back through isKeyAvailable.
        OpenKeyManager.getInstance().getKey(this)
    }

    /**
     * The animation is cleared first for every error. A 401 drops the hotel announcement interest
     * and its subscribed flag, then recreates the session. A 404 shows the key-expired screen.
     */
    override fun sessionFailure(errorDescription: String?, errorCode: String?) {
        clearKeyAnimation()
        // Any other code only clears the animation, and that also shows the key-error dialog when
        // no key is stored.
        when (errorCode) {
            "401" -> {
                PushNotifications.removeDeviceInterest("hotel_" + booking?.data?.hotelId + "_newannouncement")
                Preferences.prefs?.saveValue("pusher_subscribed_announcement", false)
                if (!authToken.isNullOrEmpty()) {
                    createSession(authToken)
                }
            }
            "404" -> showKeyExpireScreen()
        }
    }

    override fun stopScan(
            isOpened: Boolean,
            errorMsg: String?
    ) {
        // errorMsg is not used; the outcome depends only on isOpened.
        activity?.runOnUiThread {
            stopScanningAnimation(isOpened)
        }
    }

    override fun isKeyAvailable(haveKey: Boolean, description: String) {
        // Saved before the UI work, so clearKeyAnimation below reads the new value.
        Preferences.prefs?.saveValue("device_have_key", haveKey)
        activity?.runOnUiThread(Runnable
        {
            // With a key, status 3 is written into the shared booking and saved locally, so a
            // later onViewCreated takes the key branch. OKC vendors keep the creating-key
            // animation; other vendors clear it.
            if (haveKey) {
                booking = GetBooking.getInstance().booking
                booking?.data?.mobileKeyStatusId = 3
                Utilities.saveBookingToLocal(booking)
                val vendorName = mLockVendor?.uppercase()
                when (vendorName) {
                    "OKC" -> {
                    }
                    else -> {
                        clearKeyAnimation()
                    }
                }

            } else {
                // Without a key, the front-desk dialog shows with the hotel phone, as long as the
                // fragment is still added.
                if (isAdded) {
                    keyErrorOrNetworkFailDialog(false, activity?.resources?.getString(R.string.error),
                            activity?.resources?.getString(R.string.key_error_msg),
                            activity?.resources?.getString(R.string.call_front_desk),
                            hotelPhone ?: "", false)
                }
            }
        }
        )
    }

    override fun initializationFailure(errorDescription: String) {
        if (isAdded) {
            // "403" gets a single-button no-key alert. Any other description gets the front-desk
            // error dialog.
            if (errorDescription == "403") {
                keyErrorOrNetworkFailDialog(true,
                        activity?.resources?.getString(R.string.alert),
                        activity?.resources?.getString(R.string.main_guest_no_key_msg),
                        activity?.resources?.getString(R.string.ok),
                        "",
                        true)
            } else {
                keyErrorOrNetworkFailDialog(false, activity?.resources?.getString(R.string.error),
                        activity?.resources?.getString(R.string.key_error_msg),
                        activity?.resources?.getString(R.string.call_front_desk),
                        hotelPhone ?: "", false)
            }
        }
    }

    /**
     * A status other than 3 marks have_key false and initializes the SDK. Status 3 without a
     * stored key does the same and also starts the animation. Status 3 with a stored key marks
     * have_key true, clears the animation and skips initialization. A null read, when Preferences
     * is missing, takes that last branch.
     */
    private fun keyStatus() {
        if (mMobileKeyStatus != 3) {
            Preferences.prefs?.saveValue("have_key", false)
            OpenKeyManager.getInstance().initialize(this)
        } else {
            val isDeviceHaveKey = Preferences.prefs?.getBoolean("device_have_key", false)
            if (isDeviceHaveKey == false) {
                startKeyAnimation()
                Preferences.prefs?.saveValue("have_key", false)
                OpenKeyManager.getInstance().initialize(this)
            } else {
                Preferences.prefs?.saveValue("have_key", true)
                clearKeyAnimation()
            }
        }
    }

    /**
     * Locks the side menu, shows the creating-key layout, and animates the top key image toward
     * the bottom key image. Positions are read in a global layout listener because view x and y
     * are only known after layout. Also starts the 60 s message change.
     */
    private fun startKeyAnimation() {
        parentActivity()?.lockUnlockSideMenu(Constants.LOCK_SIDE_MENU)
        view!!.findViewById<CustomFontTextView>(R.id.txtCustomKeyMsg)?.text = activity?.resources?.getString(R.string.creating_you_key)
        view!!.findViewById<View>(R.id.layoutCreatingKey)?.visibility = View.VISIBLE
        val v = activity?.window?.decorView?.rootView
        if (v != null) {
            val vto = v.viewTreeObserver
            vto?.addOnGlobalLayoutListener(
                    object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            // For example, a top key at y 200 and a bottom key at y 600, sharing
                            // the same x, give a translation of 0 to 400 px down with no sideways
                            // move.
                            val topXAxis = view!!.findViewById<ImageView>(R.id.imgTopKey)?.x ?: 0f
                            val topYAxis = view!!.findViewById<ImageView>(R.id.imgTopKey)?.y ?: 0f
                            val bottomXAxis = view!!.findViewById<ImageView>(R.id.imgBottomKey)?.x ?: 0f
                            val bottomYAxis = view!!.findViewById<ImageView>(R.id.imgBottomKey)?.y ?: 0f
                            // Removed on the first callback, so each startKeyAnimation call builds
                            // the animation once.
                            v.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            // Alpha goes from 0 to 1.2 over 2 s and repeats from the start
                            // together with the 2 s move, so the key fades in while it slides.
                            val fadeIn = AlphaAnimation(
                                    0f,
                                    1.2f
                            )
                            fadeIn.interpolator = DecelerateInterpolator()
                            fadeIn.duration = 2000

                            fadeIn.repeatCount = Animation.INFINITE
                            fadeIn.repeatMode = Animation.RESTART

                            val animation = TranslateAnimation(
                                    0f, bottomXAxis - topXAxis, 0f, bottomYAxis - topYAxis                        )
                            animation.duration = 2000
                            animation.repeatCount = Animation.INFINITE
                            animation.repeatMode = Animation.RESTART
                            animation.interpolator = LinearInterpolator()
                            // false: each child keeps its own interpolator.
                            val animationSet = AnimationSet(false)
                            animationSet.addAnimation(fadeIn)
                            animationSet.addAnimation(animation)
                            view!!.findViewById<ImageView>(R.id.imgTopKey)?.setAnimation(animationSet)
                        }
                    })
        }

        changeMsgOnDelayInGettingKey()
    }

    private fun changeMsgOnDelayInGettingKey() {
        // After 60 s, if the fragment is still visible, the message changes to key_delay. The
        // posted message is not cancelled when the key arrives.
        Handler().postDelayed({
            if (isVisible) {
                view!!.findViewById<CustomFontTextView>(R.id.txtCustomKeyMsg)?.text = activity?.resources?.getString(R.string.key_delay)
            }
        }, 60000) // 1 min
    }

    /**
     * Only runs while the fragment is added. Without a view (on the back stack) only the views
     * are left alone.
     */
    private fun clearKeyAnimation() {
        if (isAdded) {
            // Side menu items are refreshed on the UI thread; the rest runs on the caller's
            // thread.
            activity?.runOnUiThread {
                parentActivity()?.addRemoveSideMenuItem()
            }
            val mobileKeyStatus = booking?.data?.mobileKeyStatusId
            Log.e("bookings", mobileKeyStatus.toString())
            view?.findViewById<ImageView>(R.id.imgTopKey)?.clearAnimation()
            view?.findViewById<View>(R.id.layoutCreatingKey)?.visibility = View.GONE
            parentActivity()?.lockUnlockSideMenu(Constants.UNLOCK_SIDE_MENU)
            // customKeyScreen is set to true each time the animation is cleared.
            Preferences.prefs?.saveValue("customKeyScreen", true)
            val isDeviceHaveKey = Preferences.prefs?.getBoolean("device_have_key", false)
            // With no stored key, the front-desk error dialog follows, so clearing also reports
            // the failure.
            if (isDeviceHaveKey == false) {
                keyErrorOrNetworkFailDialog(false, activity?.resources?.getString(R.string.error),
                        activity?.resources?.getString(R.string.key_error_msg),
                        activity?.resources?.getString(R.string.call_front_desk),
                        hotelPhone ?: "", false)
            }
        }
    }

    private fun setListeners() {
        // Every view here is looked up through view!!, so this must run after the view exists.
        // txtWifi and txtLockVideo use a plain call and must exist in the layout.
        view!!.findViewById<ConstraintLayout>(R.id.constraintRoot)?.setOnClickListener(this)
        view!!.findViewById<AppCompatImageView>(R.id.imgOpenBtn)?.setOnClickListener(this)
        view!!.findViewById<CustomFontTextView>(R.id.txtBottomMenu)?.setOnClickListener(this)
        view!!.findViewById<CustomFontTextView>(R.id.txtCheckout)?.setOnClickListener(this)
        view!!.findViewById<CustomFontTextView>(R.id.txtShareKey)?.setOnClickListener(this)
        view!!.findViewById<CustomFontTextView>(R.id.txtChat)?.setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.imgBackIcon)?.setOnClickListener(this)
        view!!.findViewById<AppCompatImageView>(R.id.imgMenuIcon)?.setOnClickListener(this)
        view!!.findViewById<CustomFontTextView>(R.id.txtPromotion)?.setOnClickListener(this)
        view!!.findViewById<CustomFontTextView>(R.id.txtHotelInfo)?.setOnClickListener(this)
        view!!.findViewById<CustomFontTextView>(R.id.txtWifi).setOnClickListener(this)
        view!!.findViewById<CustomFontTextView>(R.id.txtLockVideo).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Each tap clears the pending notification type and collapses the sheet before the
        // handling for that view.
        Constants.NOTIFICATION_TYPE = "0"
        bottomSheetCollapsed()
        when (v?.id) {

            R.id.txtShareKey -> {
                if (Utilities.isOnline(activity)) {
                    // A parent session above 0 opens a status screen with the share key title and
                    // both session ids instead of the share screen.
                    if ((mParentId ?: 0) > 0) {
                        val fragment = ResponseStatusFragment()
                        val bundle = Bundle()
                        bundle.putString("error_title", activity?.resources?.getString(R.string.share_key_menu))
                        bundle.putInt("parent_session_id", mParentId ?: 0)
                        bundle.putInt("session_id", booking?.data?.id ?: 0)
                        fragment.arguments = bundle
                        attachFragment(fragment, true)
                    } else {
                        navigateToShareKey()
                    }
                } else {
                    view!!.findViewById<ImageView>(R.id.imgTopKey)?.clearAnimation()
                    Dialogs.showDialogForError(activity,
                            true,
                            activity?.resources?.getString(R.string.alert),
                            activity?.resources?.getString(R.string.no_internet),
                            activity?.resources?.getString(R.string.ok),
                            "", false, true, null)
                }
            }

            R.id.imgMenuIcon -> parentActivity()?.openCloseSideMenu()
            R.id.txtChat -> {
                // Falls back to a fixed number when the booking has no hotel phone.
                val phone = booking?.data?.hotel?.phone ?: "+15550100000"
                Utilities.callToNumber(activity, phone)

            }

            R.id.txtGetToKnow -> {
                bottomSheetCollapsed()
                gotoWebViewForUrl("https://www.hotel.example/")
            }
            R.id.txtCheckout -> {
                if (Utilities.isOnline(activity)) {
                    bottomSheetCollapsed()
                    val fragment = ResponseStatusFragment()
                    val bundle = Bundle()
                    bundle.putString("error_title", activity?.resources?.getString(R.string.express_checkout))
                    bundle.putString("error_msg", (activity?.resources?.getString(R.string.want_to_be_checkout)))
                    bundle.putBoolean("is_btn_visible", true)
                    fragment.arguments = bundle
                    attachFragment(fragment, true)
                } else {
                    Dialogs.showDialogForError(
                            activity,
                            true,
                            activity?.resources?.getString(R.string.alert),
                            activity?.resources?.getString(R.string.no_internet),
                            activity?.resources?.getString(R.string.ok),
                            "", false, true, null)
                }

            }
            R.id.txtWifi -> {
                bottomSheetCollapsed()
                // Null or empty wifi text is replaced, and the replacement stays in mWifiInfo
                // until onResume reloads it.
                if (mWifiInfo?.isEmpty() == true || mWifiInfo == null) {
                    mWifiInfo = activity?.resources?.getString(R.string.wifi_not_msg)
                }
                val fragment = ResponseStatusFragment()
                val bundle = Bundle()
                bundle.putString("error_title", activity?.resources?.getString(R.string.wifi_access))
                bundle.putString("error_msg", (mWifiInfo))
                fragment.arguments = bundle
                attachFragment(fragment, true)

            }
            R.id.txtLockVideo -> {
                bottomSheetCollapsed()
                val fragment = VideoPlayerFragment()
                val bundle = Bundle()
                bundle.putString(Constants.VIDEO_URL, mVideoUrl)
                fragment.arguments = bundle
                attachFragment(fragment, true)
            }
            R.id.txtPromotion -> {
                if (Utilities.isOnline(activity)) {
                    goToPromotion()
                } else {
                    Dialogs.showDialogForError(activity, true,
                            activity?.resources?.getString(R.string.alert),
                            activity?.resources?.getString(R.string.no_internet),
                            activity?.resources?.getString(R.string.ok),
                            "", false, true, null)
                }
            }

            R.id.txtHotelInfo -> {
                if (Utilities.isOnline(activity)) {
                    bottomSheetCollapsed()
                    // The navigation is posted 140 ms after the collapse request instead of
                    // running at once.
                    Handler().postDelayed({
                        navigateToHotelDetail()
                    }, 140)
                } else {
                    view!!.findViewById<ImageView>(R.id.imgTopKey)?.clearAnimation()
                    Dialogs.showDialogForError(activity, true,
                            activity?.resources?.getString(R.string.alert),
                            activity?.resources?.getString(R.string.no_internet),
                            activity?.resources?.getString(R.string.ok),
                            "", false, true, null)
                }
            }
            R.id.txtBottomMenu -> {
                // Toggles the sheet: collapsed expands, any other state collapses.
                if (mBottomSheetBehavior?.state == BottomSheetBehavior.STATE_COLLAPSED) {
                    bottomSheetExpand()
                } else {
                    bottomSheetCollapsed()
                }
            }
            R.id.imgBackIcon -> goBack()
            R.id.imgOpenBtn -> {
                // Checks run in this order: adapter present, Bluetooth on, key stored, coarse
                // location granted. With Bluetooth off, the system is asked to enable it with
                // request code 9001. A missing key shows key_not_found. A missing permission is
                // requested with code 0, and this tap does not start the scan.
                if (mBluetoothAdapter != null) {
                    if (mBluetoothAdapter!!.isEnabled) {
                        val isDeviceHaveKey = Preferences.prefs?.getBoolean("device_have_key", false)
                        if (isDeviceHaveKey == true) {
                            // A null context is treated like a missing permission.
                            if (context == null ||
                                    ContextCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_COARSE_LOCATION)
                                    != PackageManager.PERMISSION_GRANTED) {
                                activity?.let {
                                    ActivityCompat.requestPermissions(
                                            it,
                                            arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                                            0
                                    )
                                }
                            } else {
                                startScanningAnimation()
                            }
                        } else {
                            Dialogs.showDialogForError(
                                    activity,
                                    true,
                                    activity?.resources?.getString(R.string.alert),
                                    activity?.resources?.getString(R.string.key_not_found),
                                    activity?.resources?.getString(R.string.ok),
                                    "",
                                    false,
                                    true,
                                    null
                            )
                        }
                    } else {
                        val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                        startActivityForResult(intent, 9001)
                    }
                }
            }
            R.id.constraintRoot -> bottomSheetCollapsed()
        }
    }

    private fun goToPromotion() {
        val promotionsFragment = PromotionsFragment()
        val bundle = Bundle()
        bundle.putInt("COUNTRY_ID_PROMOTION", mCountryId ?: 0)
        bundle.putInt("hotel_id", mHotelId ?: 0)
        promotionsFragment.arguments = bundle
        attachFragment(promotionsFragment, true)
    }

    private fun gotoWebViewForUrl(url: String) {
        val fragment = WebView()
        val bundle = Bundle()
        bundle.putBoolean("is_back_webview", true)
        bundle.putBoolean("is_header_webview", true)
        bundle.putString("url", url)
        fragment.arguments = bundle
        addFragment(fragment, true)
    }


    private fun setBottomSheetAndCallBackBottomSheetBehaviour() {
        // The sheet starts hidden. Whenever it reaches collapsed, the peek height is set to 0 so a
        // collapsed sheet shows nothing. bottomSheetCollapsed then re-enables the open button and
        // hides the fade.
        mBottomSheetBehavior = BottomSheetBehavior.from<ConstraintLayout>(view!!.findViewById(R.id.bottomSheet))
        mBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        mBottomSheetBehavior?.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    mBottomSheetBehavior?.peekHeight = 0
                    bottomSheetCollapsed()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {

            }
        })
    }

    private fun bottomSheetExpand() {
        // While the sheet is expanded, the open button is not clickable and the faded view covers
        // the screen.
        view!!.findViewById<AppCompatImageView>(R.id.imgOpenBtn)?.isClickable = false
        view!!.findViewById<View>(R.id.viewFaded)?.visibility = (View.VISIBLE)
        isTouchable = false
        mBottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    private fun bottomSheetCollapsed() {
        mBottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
        view!!.findViewById<AppCompatImageView>(R.id.imgOpenBtn)?.isClickable = true
        view!!.findViewById<View>(R.id.viewFaded)?.visibility = View.GONE
        isTouchable = true
    }


    /**
     * Locks the side menu, shows the reveal, posts the 12 s timeout and starts the SDK scan for
     * the selected room. The scan ends through stopScan or through the timeout. Whichever comes
     * first hides the overlay and removes the pending timeout.
     */
    private fun startScanningAnimation() {
        parentActivity()?.lockUnlockSideMenu(Constants.LOCK_SIDE_MENU)
        isScanning = true
        reveal()
        if (mHandler == null) mHandler = Handler()

        // An OKC vendor needs the network to scan. Offline, the scan ends at once, before the
        // timeout is posted and before the SDK scan starts.
        if (mLockVendor?.uppercase() == "OKC") {
            if (!Utilities.isOnline(activity)) {
                Dialogs.showDialogForError(activity, true, "Alert",
                        activity?.resources?.getString(R.string.no_internet),
                        activity?.resources?.getString(R.string.ok),
                        "",
                        false,
                        true,
                        null)
                // Stops the ripple, then hides the overlay and unlocks the side menu, with no
                // success state.
                hideScan(false)
                stopScanningAnimation(false)
                return
            }
        }

        // The timeout is posted before the scan starts, so it also covers a scan that never
        // reports back.
        mHandler?.postDelayed(runnable, SCANNING_TIME.toLong())
        OpenKeyManager.getInstance().startScanning(this, mOkcSelectedRoomNumber)
    }

    /**
     * The timeout runnable also calls this. removeCallbacks drops a pending timeout so it does not
     * fire after stopScan.
     */
    private fun stopScanningAnimation(isDoorOpened: Boolean) {
        Log.e("StopScacing", "called " + isDoorOpened)
        unReveal(isDoorOpened)
        isScanning = false
        parentActivity()?.lockUnlockSideMenu(Constants.UNLOCK_SIDE_MENU)
        mHandler?.removeCallbacks(runnable)
    }

    /**
     * Switches the overlay to the success state: open_lock_msg text in white, success icon shown,
     * key icon hidden.
     */
    private fun showSuccessLayout() {
        view!!.findViewById<View>(R.id.reveal)?.findViewById<CustomFontTextView>(R.id.txt_tap_phone)?.text = activity?.resources?.getString(R.string.open_lock_msg)
        activity?.let {
            view!!.findViewById<View>(R.id.reveal)?.findViewById<CustomFontTextView>(R.id.txt_tap_phone)?.setTextColor(ContextCompat.getColor(it, R.color.white))
        }
        view!!.findViewById<View>(R.id.reveal)?.findViewById<CircleImageView>(R.id.btnSuccess)?.visibility = View.VISIBLE
        view!!.findViewById<View>(R.id.reveal)?.findViewById<AppCompatImageView>(R.id.btn_key)?.visibility = View.GONE
    }

    /**
     * Stops the ripple, but only while the fragment is added. On success it also vibrates and
     * shows the success state for 2 s.
     */
    private fun hideScan(isDoorOpened: Boolean) {
        if (isAdded) {
            view!!.findViewById<RippleBackground>(R.id.rippleBackgroundscan)?.stopRippleAnimation()
            if (isDoorOpened) {
                Utilities.vibrate(activity)
                showSuccessLayout()
                Handler().postDelayed(
                        {
                            hideSuccessLayout()
                        }, 2000
                )
            }
        }
    }

    /**
     * Returns the overlay to its pre-scan state: hidden, tag text back, success icon hidden, key
     * icon shown.
     */
    private fun hideSuccessLayout() {
        // Also posted 2 s after a success: a view destroyed meanwhile is left alone.
        if (view == null) return
        view!!.findViewById<View>(R.id.reveal)?.visibility = View.GONE
        view!!.findViewById<View>(R.id.reveal)?.findViewById<CustomFontTextView>(R.id.txt_tap_phone)?.text = mKeyAnimationTag
        activity?.let {
            view!!.findViewById<View>(R.id.reveal)?.findViewById<CustomFontTextView>(R.id.txt_tap_phone)?.setTextColor(ContextCompat.getColor(it, R.color.white))
        }
        view!!.findViewById<View>(R.id.reveal)?.findViewById<CircleImageView>(R.id.btnSuccess)?.visibility = View.GONE
        view!!.findViewById<View>(R.id.reveal)?.findViewById<AppCompatImageView>(R.id.btn_key)?.visibility = View.VISIBLE
    }

    override fun getOKCandOkModuleMobileKeysResponse(result: java.util.ArrayList<String>?) {

    }

    /**
     * Online with a live activity, shows the dialog built from the arguments. Offline, or with a
     * finishing activity, it instead shows the no-internet message with the given title and an OK
     * button. The hotelPhone parameter shadows the field of the same name.
     */
    private fun keyErrorOrNetworkFailDialog(
            isNoKey: Boolean,
            title: String?,
            errMsg: String?,
            btnTitle: String?,
            hotelPhone: String?,
            isSingleBtn: Boolean
    ) {
        activity?.runOnUiThread(Runnable {
            val isOnline = Utilities.isOnline(activity)
            if (isOnline && activity != null && !activity!!.isFinishing) {
                Dialogs.showDialogForError(
                        activity,
                        isNoKey,
                        title,
                        errMsg,
                        btnTitle,
                        hotelPhone,
                        true,
                        isSingleBtn,
                        null
                )
            } else {
                Dialogs.showDialogForError(
                        activity,
                        true,
                        title,
                        activity?.resources?.getString(R.string.no_internet),
                        activity?.resources?.getString(R.string.ok),
                        "",
                        true,
                        true,
                        null
                )
            }
        })
        // Runs after runOnUiThread returns, outside the posted runnable.
        view?.findViewById<ImageView>(R.id.imgTopKey)?.clearAnimation()
    }

    override fun update() {
        // Re-reads the token from Preferences, where the createSessionResponse observer saves it,
        // and authenticates again only when it is not empty.
        sdkToken = Preferences.prefs?.getString("sdk_token", "")
        if (!sdkToken.isNullOrEmpty()) {
            Log.e("environmentss", mEnvironmentType.toString())
            OpenKeyManager.getInstance().authenticate(sdkToken, this, mEnvironmentType)
        }
    }

}
