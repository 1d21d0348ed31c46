/*
 * Hosts the app's main screens in one fragment container and a side drawer menu, and chooses both
 * from values stored in Preferences: the auth and SDK tokens and the key, pattern and expiry
 * flags. onCreate reads the tokens, initialises OpenKeyManager and creates two view models. It
 * attaches all observers before any request goes out, then picks the first fragment and builds the
 * menu. onResume, notification types and menu clicks call getBookingOrCreateSession, and the
 * LiveData observers react to its results. They store session data in preferences and singletons,
 * switch to KeyActiveFragment and edit the menu in place through addRemoveSideMenuItem. The token
 * fields are re-read from Preferences at most entry points. The size of mMenuItemList (3, 4 or 5)
 * decides what each clicked position means.
 */
package com.miviza.code.ui.activities.dashbaord

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.widget.FrameLayout

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.miviza.code.R
import com.miviza.code.data.modal.Status
import com.miviza.code.data.modal.create_session.CreateSessionResponse
import com.miviza.code.data.modal.hotel_detail.HotelDetailResponse
import com.miviza.code.data.modal.search_hotel.SearchHotelResponse
import com.miviza.code.help.Dialogs
import com.miviza.code.help.Preferences
import com.miviza.code.help.Version
import com.miviza.code.help.singleton.GetBooking
import com.miviza.code.help.singleton.GetHotelDetail
import com.miviza.code.help.utils.Constants
import com.miviza.code.help.utils.Utilities
import com.miviza.code.ui.activities.BaseActivity
import com.miviza.code.ui.activities.UpdateAppActivity
import com.miviza.code.ui.fragments.BaseFragment
import com.miviza.code.ui.fragments.WebView
import com.miviza.code.ui.fragments.expired.ExpireScreenFragment
import com.miviza.code.ui.fragments.home_screen.HomeScreenFragment
import com.miviza.code.ui.fragments.hotel_detail.HotelDetailFragment
import com.miviza.code.ui.fragments.hotel_detail.HotelDetailModel
import com.miviza.code.ui.fragments.key_active.KeyActiveFragment
import com.miviza.code.ui.fragments.settings.SettingsFragment
import com.miviza.code.ui.fragments.verification.VerifyPhoneNumberFragment
import com.miviza.code.ui.pattern.ConfirmPatternFragment
import com.miviza.code.ui.pattern.PatternLoginFragment
import com.miviza.code.ui.pattern.RecoveryPinFragment
import com.miviza.code.ui.pattern.SetPatternFragment
import com.miviza.code.ui.side_menu.RemoveSideMenuItemCallback
import com.miviza.code.ui.side_menu.SideMenuAdapter
import com.miviza.code.ui.side_menu.SideMenuItem
import com.miviza.code.ui.side_menu.SideMenuLayout
import com.miviza.code.ui.side_menu.SideMenuToggle
import com.miviza.code.ui.side_menu.SideMenuView
import com.miviza.sdk.OpenKeyManager
import com.miviza.sdk.api.response.session.SessionResponse
import com.pusher.pushnotifications.PushNotifications

/**
 * Receives side menu clicks as SideMenuView.OnMenuClickListener and add/remove-key requests as
 * RemoveSideMenuItemCallback, both handled against the shared mMenuItemList.
 */
class DashboardActivity : BaseActivity(), SideMenuView.OnMenuClickListener, RemoveSideMenuItemCallback {

    /**
     * Double-press exit window. If the first press at t=10000 stores mBackPressed=10000 and the
     * second comes at 11200, then 10000+1500 > 11200 and the activity exits. A second press at
     * 12000 only shows the snackbar again.
     */
    private val TIME_INTERVAL = 1500 // # milliseconds, desired time passed between two back presses.
    /**
     * Starts at 0, so the first back press on a root screen always shows the snackbar instead of
     * exiting.
     */
    private var mBackPressed: Long = 0

    /**
     * Built with 5 items when both tokens exist (search, my key, settings, learn more, call). With
     * only an auth token it has 4 (search, settings, learn more, call), and with no auth token 4
     * (search, get my key, learn more, call). It drops to 3 after logging out from the auth-only
     * list, when settings is removed and nothing takes its place.
     */
    private var mMenuItemList = ArrayList<SideMenuItem>()
    /**
     * Created in handleMenu over the same list instance, so every in-place change to mMenuItemList
     * has to be followed by notifyDataSetChanged for the drawer to show it.
     */
    private var mMenuAdapter: SideMenuAdapter? = null

    private lateinit var viewModel: DashBoardModel
    private lateinit var hotelDetailViewModel: HotelDetailModel

    /**
     * Set true in onCreate and cleared by the first session response that finds pattern login
     * enabled, so that response does not replace the screen with KeyActiveFragment.
     */
    private var isPattern: Boolean? = false
    /**
     * Set true when whichScreenToOpen shows PatternLoginFragment; while it stays true, session
     * responses never swap in KeyActiveFragment.
     */
    private var isPatternView: Boolean? = false

    /**
     * Passed as the boolean argument of replaceFragmentWithOutAnim for hotel detail and web view
     * screens. It is false at start when only an auth token exists, and becomes true once a
     * session reports a key status below 3.
     */
    private var mFromCheckoutSideMenu: Boolean? =true
    private var sdkToken: String? = null
    var authToken: String?=null
    /**
     * Stored by getBookingOrCreateSession; a value of 1 makes the session observer open
     * KeyActiveFragment without looking at the pattern flags.
     */
    private var mNotificationType: Int = 0

    // app identifier handed to the OpenKey SDK on init
    var UUID = "YOUR_OPENKEY_UUID"


    /**
     * Assigned in onCreate only after setContentView, because the ViewHolder looks up its views
     * when it is constructed.
     */
    private var mViewHolder: ViewHolder? = null

    /**
     * Resolves the drawer and its menu view once. Building it before setContentView would throw,
     * since findViewById would return null for a non-null property.
     */
    private inner class ViewHolder {
        val mSideMenuLayout: SideMenuLayout = findViewById(R.id.drawer)
        val mSideMenuView: SideMenuView = mSideMenuLayout.menuView as SideMenuView
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        // Marks this launch as not yet past the pattern check used by the session observer.
        isPattern = true
        sdkToken = Preferences.prefs?.getString("sdk_token", "")
        authToken = Preferences.prefs?.getString("auth_token", "")
        // With no SDK token but a stored auth token, hotel detail and web view screens are opened
        // with false as the boolean argument.
        if (sdkToken?.isEmpty() == true) {
            if (authToken.isNullOrEmpty().not() && authToken!!.isNotEmpty()) {
                mFromCheckoutSideMenu = false
            }

        }

        Utilities.setBookingInSingleTon()
        Utilities.setHotelInfoInSingleTon()


        UUID = "YOUR_OPENKEY_UUID"
        // The SDK is initialised with the application context, not the activity, before any
        // fragment that may use it is shown.
        OpenKeyManager.getInstance().init(application, UUID)

        viewModel = ViewModelProviders.of(this).get(DashBoardModel::class.java)
        hotelDetailViewModel = ViewModelProviders.of(this).get(HotelDetailModel::class.java)

        // Observers are registered here so the version, session and hotel responses triggered
        // below have handlers when they arrive.
        attachObservers()

        // The version check runs only when online; its result reaches checkUpdate through
        // updateVersionResponse.
        if (Utilities.isOnline(this)) {
            viewModel.checkVersion(this)
        }


        // Picks the first fragment purely from stored flags and tokens.
        whichScreenToOpen(0)

        requestPermission()

        Log.e("Dashboard", "called")

        // Order matters: the list is reset before handleMenu hands it to the adapter, and
        // addSideMenuItems then fills that same instance and notifies.
        mMenuItemList = ArrayList()
        mViewHolder = ViewHolder()
        Log.e("Dashboard", "called")
        handleMenu()
        handleDrawer()
        addSideMenuItems()

        // With no stored hotel id (or no preferences), page 1 of the hotel list for
        // Constants.COUNTRY_ID is requested with empty city and search; the response observer
        // stores the first hotel's id.
        val hotel_id = Preferences.prefs?.getInt("hotel_id", 0)
        if (hotel_id == null || hotel_id == 0) {
            Log.e("hotel_id", hotel_id.toString())
            getHotelList(Constants.COUNTRY_ID, "", "", 1)
        }

        // Highlights the first menu entry (search hotels) as selected on launch.
        mMenuAdapter?.setViewSelected(0, true)
    }


    /**
     * get Hotel List Response
     */
    private fun getHotelList(country_id: Int?, city: String?, search: String?, page: Int?) {
        // Does nothing while offline. The final false is passed through to the view model
        // unchanged, as in the other hotel detail calls.
        if (Utilities.isOnline(this)) {
            hotelDetailViewModel.getHotelList(this, country_id, city, search, page, false)
        }
    }

    /**
     * Runs on every return to the activity: handles pending notification types, refreshes booking
     * or session, and reloads hotel detail.
     */
    override fun onResume() {
        super.onResume()
        Log.e("Dashboard onResume", "called")

        val currentFragment = supportFragmentManager.findFragmentById(R.id.container)
        // Types 3, 6 and 7 reload the booking singleton. For 6 and 7 the live KeyActiveFragment,
        // found by a tag equal to its class simple name, also gets the type; if it was added
        // without that tag, nothing is forwarded.
        when (Constants.NOTIFICATION_TYPE.toInt()) {
            3 -> {
                Utilities.setBookingInSingleTon()
            }
            6, 7 -> {
                Utilities.setBookingInSingleTon()

                val fragment = supportFragmentManager.findFragmentByTag(KeyActiveFragment::class.java.simpleName)
                if (fragment is KeyActiveFragment) {
                    fragment.notificationHandling(Constants.NOTIFICATION_TYPE.toInt())
                }
            }
        }

        // The booking/session refresh is skipped while KeyActiveFragment is showing, and uses type
        // 0 so the session observer follows its pattern-aware path.
        if (currentFragment !is KeyActiveFragment) {
            getBookingOrCreateSession(0)
        }

        val hotel_id = Preferences.prefs?.getInt("hotel_id", 0)
        // The id of the hotel already cached in GetHotelDetail wins; the stored hotel_id is used
        // only when that cache has no id.
        if (hotel_id != null && hotel_id != 0) {
            hotelDetailViewModel.getHotelDetail(Constants.COUNTRY_ID, GetHotelDetail.instance.hotelInfo?.hotelDetailData?.id ?: hotel_id, false)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        Log.e("destroy", "destroy_dashboard")
    }

    /***
     * Handle the menu list
     */
    private fun addSideMenuItems() {
        mMenuItemList.clear()
        authToken = Preferences.prefs?.getString("auth_token", "")
        mMenuItemList.add(
                SideMenuItem(
                        ContextCompat.getDrawable(this, R.drawable.ic_hotel_side),
                        resources.getString(R.string.search_hotels)))
        if ((authToken.isNullOrEmpty().not() && authToken!!.isNotEmpty())) {
            if ((sdkToken.isNullOrEmpty().not() && sdkToken!!.isNotEmpty())) {
                mMenuItemList.add(
                        SideMenuItem(
                                ContextCompat.getDrawable(this, R.drawable.ic_my_key),
                                resources.getString(R.string.my_key)))
            }
            mMenuItemList.add(
                    SideMenuItem(
                            ContextCompat.getDrawable(this, R.drawable.ic_settings),
                            resources.getString(R.string.settings_upper)))
        } else {
            mMenuItemList.add(
                    SideMenuItem(
                            ContextCompat.getDrawable(this, R.drawable.ic_my_key),
                            resources.getString(R.string.get_my_key)))

        }
        mMenuItemList.add(
                SideMenuItem(
                        ContextCompat.getDrawable(this, R.drawable.ic_nav_learn_more),
                        resources.getString(R.string.lear_more)))


        mMenuItemList.add(
                SideMenuItem(
                        ContextCompat.getDrawable(this, R.drawable.ic_call),
                        resources.getString(R.string.call_support)))

        mMenuAdapter?.notifyDataSetChanged()
    }

    /**
     * handle the side menu
     */
    private fun handleMenu() {
        // The adapter keeps a reference to mMenuItemList, so later code must mutate that list
        // rather than assign a new one.
        mMenuAdapter = SideMenuAdapter(mMenuItemList)

        mViewHolder?.mSideMenuView?.setOnMenuClickListener(this)
        mViewHolder?.mSideMenuView?.adapter = mMenuAdapter
    }

    /**
     * get the booking on app open or create the session
     */

    fun getBookingOrCreateSession(type: Int) {
        this.mNotificationType = type
        val isDeviceHaveKey = Preferences.prefs?.getBoolean("device_have_key", false)
        sdkToken = Preferences.prefs?.getString("sdk_token", "")
        authToken = Preferences.prefs?.getString("auth_token", "")
        Log.e("sdkToken", "has token: " + !sdkToken.isNullOrEmpty())

        when {
            ((sdkToken.isNullOrEmpty().not() && sdkToken!!.isNotEmpty())) -> {
                if (isDeviceHaveKey == true) {
                    // Posted to the main thread so the menu list and adapter are changed there
                    // whichever thread calls this public method.
                    runOnUiThread {
                        addRemoveSideMenuItem()
                    }
                    Log.e("tokenss", "has token: " + !authToken.isNullOrEmpty())
                }
                viewModel.getBooking(this, sdkToken)
            }
            (authToken.isNullOrEmpty().not() && authToken!!.isNotEmpty()) -> {
                Log.e("tokenss", "has token: " + !authToken.isNullOrEmpty())
                viewModel.createSession(this, authToken)
            }
            else -> {
                Preferences.prefs?.clearValue("guest_name")
                Preferences.prefs?.clearValue("guest_email")
            }
        }
    }

    /***
     * handle the side menu drawer
     */
    private fun handleDrawer() {

        // The toggle is registered as the drawer listener and synced so its indicator matches the
        // drawer's current open or closed state.
        val mDrawerToggle = SideMenuToggle(
                this,
                mViewHolder?.mSideMenuLayout,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close)

        mViewHolder?.mSideMenuLayout?.setDrawerListener(mDrawerToggle)
        mDrawerToggle.syncState()

    }

    /***
     * on click policy menu
     */
    override fun clickOnPolicy() {
        // Clearing the back stack first makes the policy page replace the current screen instead
        // of stacking on earlier ones.
        Utilities.clearAllBackStack(this)
        gotoWebViewForUrl("file:///android_asset/policy.html")
    }

    /***
     * on click terms menu
     */
    override fun clickOnTerms() {
        Utilities.clearAllBackStack(this)
        gotoWebViewForUrl("file:///android_asset/terms.html")
    }

    /***
     * on click side menu item
     */
    override fun onOptionClicked(position: Int, objectClicked: Any) {
        // Clearing the back stack before every menu choice keeps the chosen screen as the only one
        // on top of the root.
        Utilities.clearAllBackStack(this)
        // Used by the call entries; falls back to the fixed number when no hotel detail has been
        // cached yet.
        val hotelPhone = GetHotelDetail.instance.hotelInfo?.hotelDetailData?.phone
                ?: "+15555550100"
        sdkToken = Preferences.prefs?.getString("sdk_token", "")
        authToken = Preferences.prefs?.getString("auth_token", "")
        mMenuAdapter?.setViewSelected(position, true)

        val currentFragment = supportFragmentManager.findFragmentById(R.id.container)
        val isDeviceHaveKey = Preferences.prefs?.getBoolean("device_have_key", false)

        if (position == 0) {
            if ((sdkToken.isNullOrEmpty().not() && sdkToken!!.isNotEmpty())) {
                mFromCheckoutSideMenu?.let { replaceFragmentWithOutAnim(HotelDetailFragment(), it) }
            } else {
                mFromCheckoutSideMenu?.let { replaceFragmentWithOutAnim(HotelDetailFragment(), it) }
            }
        } else if (mMenuItemList.size == 4) {
            when (position) {
                1 -> {
                    when {
                        (authToken.isNullOrEmpty().not() && authToken!!.isNotEmpty()) -> {
                            // Only an explicit false opens settings. Any other value, including
                            // null when preferences are missing, opens KeyActiveFragment.
                            if (isDeviceHaveKey == false) {
                                replaceFragmentWithOutAnim(SettingsFragment(), true)
                            } else {
                                replaceFragmentWithOutAnim(KeyActiveFragment(), true)
                            }
                        }
                        else -> {
                            replaceFragmentWithOutAnim(VerifyPhoneNumberFragment(), true)
                        }

                    }
                }

                2 -> {
                    // The drawer is locked closed while the web page is shown.
                    lockUnlockSideMenu(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                    gotoWebViewForUrl("https://www.hotel.example/")

                }

                3 -> {
                    Utilities.callToNumber(this, hotelPhone)
                }

            }
        } else if (mMenuItemList.size == 5) {

            // In the 5-item list position 1 is "my key", and a fragment is only replaced when it
            // is not already the current one, so repeated taps do not recreate it.
            when (position) {
                1 -> {
                    when {
                        (authToken.isNullOrEmpty().not() && authToken!!.isNotEmpty()) -> {
                            if (currentFragment !is KeyActiveFragment) {
                                replaceFragmentWithOutAnim(KeyActiveFragment(), false)
                            }
                        }
                        // Reached only without an auth token; if VerifyPhoneNumberFragment is
                        // already showing, nothing is replaced.
                        currentFragment !is VerifyPhoneNumberFragment -> {
                            replaceFragmentWithOutAnim(VerifyPhoneNumberFragment(), false)
                        }
                    }

                }

                2 -> {
                    replaceFragmentWithOutAnim(SettingsFragment(), true)
                }

                3 -> {
                    lockUnlockSideMenu(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                    gotoWebViewForUrl("https://www.hotel.example/")

                }

                4 -> {
                    Utilities.callToNumber(this, hotelPhone)
                }
            }
        } else if (mMenuItemList.size == 3) {
            // In the 3-item list only learn more and call remain after search.
            when (position) {
                1 -> {
                    lockUnlockSideMenu(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                    gotoWebViewForUrl("https://www.hotel.example/")

                }
                2 -> {
                    Utilities.callToNumber(this, hotelPhone)
                }
            }

        }

        // Runs after every choice; gotoWebViewForUrl has already toggled the drawer, so this just
        // makes sure it ends closed.
        mViewHolder?.mSideMenuLayout?.closeDrawer()
    }

    override fun onFooterClicked() {

    }

    override fun onHeaderClicked() {

    }
    /***
     * on click add remove callback
     */
    override fun addRemoveMyKey() {
        runOnUiThread {
            addRemoveSideMenuItem()
        }
    }

    /*** gotowebview fragment for given url*/
    private fun gotoWebViewForUrl(url: String) {
        // Toggles the drawer before showing the page. The fragment reads the url and the
        // is_back_webview flag (always true here) from its arguments.
        openCloseSideMenu()
        val fragment = WebView()
        val bundle = Bundle()
        bundle.putBoolean("is_back_webview", true)
        bundle.putString("url", url)
        fragment.arguments = bundle
        mFromCheckoutSideMenu?.let { replaceFragmentWithOutAnim(fragment, it) }
    }

    /*** open close side menu*/
    fun openCloseSideMenu() {
        // The keyboard is hidden first. The drawer opens only when it is reported closed, and
        // every other case, including a missing layout, goes to the close path.
        Utilities.hideKeyboard(this@DashboardActivity)
        if (mViewHolder?.mSideMenuLayout?.isDrawerOpen(GravityCompat.START) == false) {
            mViewHolder?.mSideMenuLayout?.openDrawer(GravityCompat.START)
        } else {
            mViewHolder?.mSideMenuLayout?.closeDrawer()
        }

    }

    /**
     * Expects DrawerLayout lock mode constants such as LOCK_MODE_LOCKED_CLOSED.
     */
    fun lockUnlockSideMenu(lockUnlock: Int) {
        mViewHolder?.mSideMenuLayout?.setDrawerLockMode(lockUnlock)
    }

    /*** side menu add remove item on the bases of flags*/
    fun addRemoveSideMenuItem() {
        val isDeviceHaveKey = Preferences.prefs?.getBoolean("device_have_key", false)
        sdkToken = Preferences.prefs?.getString("sdk_token", "")

        authToken = Preferences.prefs?.getString("auth_token", "")

        if (authToken.isNullOrEmpty().not() && authToken!!.isNotEmpty()) {
            if (sdkToken.isNullOrEmpty().not() && sdkToken!!.isNotEmpty()) {
                // A stored pattern hash together with both tokens turns pattern login on for the
                // next launch.
                val pinSha = Preferences.prefs?.getString("pattern_sha", "")
                if (pinSha != null && pinSha.isNotEmpty()) {
                    Preferences.prefs?.saveValue("is_pattern_enabled", true)
                }
                when {
                    isDeviceHaveKey == true -> {
                        // Any "get my key" entry left from the logged-out state is dropped before
                        // "my key" is inserted at the same slot.
                        if (mMenuItemList.size > 1 && mMenuItemList[1].name == resources.getString(R.string.get_my_key)) {
                            mMenuItemList.removeAt(1)
                        }
                        if (mMenuItemList[1].name != resources.getString(R.string.my_key)) {
                            mMenuItemList.add(
                                    1,
                                    SideMenuItem(
                                            ContextCompat.getDrawable(this, R.drawable.ic_my_key),
                                            resources.getString(R.string.my_key)))

                        }
                        // Settings goes at index 2, right after "my key", and only when no
                        // settings entry exists anywhere in the list.
                        if ((!checkMenuHaveSettings(mMenuItemList)) &&
                                mMenuItemList[2].name != resources.getString(R.string.settings_upper)) {// settings not added yet
                            mMenuItemList.add(
                                    2,
                                    SideMenuItem(
                                            ContextCompat.getDrawable(this, R.drawable.ic_settings),
                                            resources.getString(R.string.settings_upper)))

                        }

                    }
                    isDeviceHaveKey == false -> {
                        // Without a key, index 1 is cleared of either key entry and settings moves
                        // into that slot if it is missing.
                        if (mMenuItemList[1].name == resources.getString(R.string.my_key) || mMenuItemList[1].name == resources.getString(R.string.get_my_key)) {
                            mMenuItemList.removeAt(1)
                        }

                        if ((!checkMenuHaveSettings(mMenuItemList)) &&
                                mMenuItemList[1].name != resources.getString(R.string.settings_upper)) {
                            mMenuItemList.add(
                                    1,
                                    SideMenuItem(
                                            ContextCompat.getDrawable(this, R.drawable.ic_settings),
                                            resources.getString(R.string.settings_upper)))
                        }

                    }
                }
            } else if (mMenuItemList[1].name == resources.getString(R.string.my_key)) {
                mMenuItemList.removeAt(1)
            }

        } else {
            if (mMenuItemList.size > 1 && mMenuItemList[1].name == resources.getString(R.string.my_key)) {
                mMenuItemList.removeAt(1)
                mMenuItemList.add(
                        1,
                        SideMenuItem(
                                ContextCompat.getDrawable(this, R.drawable.ic_my_key),
                                resources.getString(R.string.get_my_key)))
            }

            // Settings is checked at index 2 and then index 1, because its slot depends on whether
            // a key entry precedes it; removing it also disables pattern login.
            if (mMenuItemList[2].name == resources.getString(R.string.settings_upper)) {
                mMenuItemList.removeAt(2)
                Preferences.prefs?.saveValue("is_pattern_enabled", false)
            }
            if (mMenuItemList[1].name == resources.getString(R.string.settings_upper)) {
                mMenuItemList.removeAt(1)
                Preferences.prefs?.saveValue("is_pattern_enabled", false)
            }

        }
        mMenuAdapter?.notifyDataSetChanged()
    }

    /**
     * Linear scan by display name. It returns true at the first settings entry and false at the
     * last index; for an empty list the range 0..-1 is empty, so it returns false.
     */
    private fun checkMenuHaveSettings(menuList: java.util.ArrayList<SideMenuItem>): Boolean {
        for (i in 0..(menuList.size - 1)) {
            val name = menuList[i].name
            if (name == resources.getString(R.string.settings_upper)) {
                return true
            } else if (i == menuList.size - 1) {
                return false
            }
        }
        return false
    }

    /***handle app back button */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Every key event is reported as handled, so only back gets behaviour here and other keys
        // are swallowed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.e("onbackpressed", "onkeycalled")
            onBackPressed()
        }
        return true
    }

    /**
     * Root screens with an empty back stack need a double press to exit. KeyActiveFragment counts
     * as a root only when the device has a key. Other cases go to home, hotel detail, an activity
     * restart or default back handling, depending on flags and tokens.
     */
    override fun onBackPressed() {
        Log.e("onbackpressed", "onbackcalled")
        val currentFragment = supportFragmentManager.findFragmentById(R.id.container)
        val isDeviceHaveKey = Preferences.prefs?.getBoolean("device_have_key", false)
        if (currentFragment is HomeScreenFragment || currentFragment is HotelDetailFragment ||
                (currentFragment is KeyActiveFragment && isDeviceHaveKey == true) ||
                currentFragment is VerifyPhoneNumberFragment) {

            // Only with nothing on the back stack; otherwise a root screen falls through to the
            // rules below.
            if (supportFragmentManager.backStackEntryCount <= 0) {
                if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                    super.onBackPressed()
                    return
                } else {

                    val view = findViewById<FrameLayout>(R.id.container)
                    Utilities.showSnackBar(view, resources.getString(R.string.back_press), this)
                }
                mBackPressed = System.currentTimeMillis()
                return
            }

        }

        // A key screen without a key goes back to a fresh home screen rather than popping.
        if (currentFragment is KeyActiveFragment && isDeviceHaveKey == false) {
            Utilities.clearAllBackStack(this)
            replaceFragment(HomeScreenFragment(), false)
        } else {
            if (currentFragment is BaseFragment) {

                // The feedback flag is consumed once, so the next back press follows the normal
                // rules.
                if (Preferences.prefs?.getBoolean("is_from_feedback", false) == true) {
                    Preferences.prefs?.clearValue("is_from_feedback")
                    Utilities.clearAllBackStack(this)
                    replaceFragment(HotelDetailFragment(), false)
                    return
                }

            }

            // Leaving the expiry screen clears its flag and restarts this activity in a new task,
            // so whichScreenToOpen runs again from clean state.
            if (currentFragment is ExpireScreenFragment) {
                runOnUiThread {
                    addRemoveSideMenuItem()
                }
                Preferences.prefs?.saveValue("expire_dilog_visible", false)
                val intent = Intent(this, DashboardActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                finish()

            } else {
                sdkToken = Preferences.prefs?.getString("sdk_token", "")
                Log.e("sdkToken", "has token: " + !sdkToken.isNullOrEmpty())
                authToken = Preferences.prefs?.getString("auth_token", "")
                when {
                    ((sdkToken?.isEmpty() == true && (authToken.isNullOrEmpty().not() && authToken!!.isNotEmpty()) && currentFragment is HotelDetailFragment)) -> {
                        if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                            super.onBackPressed()
                            return
                        } else {
                            val view = findViewById<FrameLayout>(R.id.container)
                            Utilities.showSnackBar(view, resources.getString(R.string.back_press), this)

                        }
                        mBackPressed = System.currentTimeMillis()
                    }

                    ((sdkToken?.isEmpty() == true && (authToken.isNullOrEmpty().not() && authToken!!.isNotEmpty()) &&
                            (currentFragment is SetPatternFragment || currentFragment is ConfirmPatternFragment || currentFragment is RecoveryPinFragment || currentFragment is PatternLoginFragment))) -> {
                        super.onBackPressed()
                        return
                    }

                    ((sdkToken?.isEmpty() == true && (authToken.isNullOrEmpty().not() && authToken!!.isNotEmpty()))) -> {
                        Log.e("onbackpressed", "hotell")
                        replaceFragment(HotelDetailFragment(), false)
                    }

                    else -> super.onBackPressed()
                }
            }
        }

    }

    private fun attachObservers() {
        // Each server version reaches checkUpdate; a null status is ignored.
        viewModel.updateVersionResponse.observe(this, Observer<Status> { status ->
            status?.let {
                checkUpdate(status.data?.version)
            }
        })

        hotelDetailViewModel.response.observe(this, Observer<SearchHotelResponse> { response ->
            response?.let {
                // Only the first hotel of the result is used; its id becomes the stored hotel_id
                // and its detail is requested at once.
                if (response.data != null && response.data?.isNotEmpty()!!) {
                    val data = response.data!![0]
                    Preferences.prefs?.saveValue("hotel_id", data.id)
                    hotelDetailViewModel.getHotelDetail(Constants.COUNTRY_ID, data.id, false)
                    Log.e("hotel_id_dash", data.id.toString())
                    Log.e("country_id_dash", data.countryId.toString())
                }
            }
        })
        hotelDetailViewModel.hotelDetailresponse.observe(this, Observer<HotelDetailResponse> { response ->
            response?.let {
                // The hotel detail is kept in the singleton for screens and the call entry, and
                // saved locally for later launches.
                GetHotelDetail.instance.hotelInfo = it
                Utilities.saveHotelInfoToLocal(it)
                Log.e("Auth SUccess::", response.success.toString() + "")
            }
        })

        viewModel.sessionResponse.observe(this, Observer<SessionResponse> { response ->
            response?.let {


                // Responses without data are ignored, so nothing is stored and no screen changes.
                if (it.getData() != null) {
                    GetBooking.instance.booking = it


                    // Subscribes to the hotel announcement interest only once, guarded by a stored
                    // flag. For hotel id 12 the interest is "hotel_12_newannouncement". The same
                    // name is removed, and the flag cleared, on a 401 session error.
                    val is_subscribed_announcement = Preferences.prefs?.getBoolean("pusher_subscribed_announcement", false)
                    Log.e("DAshBoard Subscribe", is_subscribed_announcement.toString() + "")
                    if (is_subscribed_announcement == false) {
                        PushNotifications.addDeviceInterest("hotel_" + it.getData()!!.getHotelId() + "_newannouncement")
                        Preferences.prefs?.saveValue("pusher_subscribed_announcement", true)
                        Log.e("DAshBoard Subscribe id", "hotel_" + it.getData()?.getHotelId() + "_newannouncement" + "")

                    }

                    Preferences.prefs?.saveValue("guest_id", it.getData()?.getGuestId())
                    Preferences.prefs?.saveValue("lodge_name", it.getData()?.getHotel()?.getName())
                    Preferences.prefs?.saveValue("BOOKED_hotel_id", it.getData()?.getHotel()?.getId())

                    // The name is built as first name, a space and the trimmed last name. For
                    // example, "Ana" and " Lee " give "Ana Lee", and a missing last name gives
                    // "Ana ".
                    Preferences.prefs?.saveValue("guest_name", it.getData()?.getGuest()?.getFirstName() + " " + (it.getData()?.getGuest()?.getLastName()?.trim() ?: ""))


                    Preferences.prefs?.saveValue("guest_email", it.getData()?.getGuest()?.getEmail())
                    Preferences.prefs?.saveValue("lodge_phone", it.getData()?.getHotel()?.getPhone())
                    Preferences.prefs?.saveValue("review_url", it.getData()?.getHotel()?.getReviewUrl())



                    Utilities.saveBookingToLocal(it)
                    // A missing key status counts as 0. Example: status 2 with a notification type
                    // of 1 opens KeyActiveFragment straight away. On a launch showing the pattern
                    // screen, isPatternView is true, so neither branch below swaps the screen.
                    val mobile_key_status = it.getData()?.getMobileKeyStatusId() ?: 0
                    val is_pat_enable = Preferences.prefs?.getBoolean("is_pattern_enabled", false)
                    if (mobile_key_status < 3) {
                        mFromCheckoutSideMenu = true
                        if (mNotificationType == 1) {
                            replaceFragmentWithOutAnim(KeyActiveFragment(), false)

                        } else {
                            // The first response with pattern login enabled only clears isPattern,
                            // leaving the current screen in place.
                            if ((is_pat_enable == true) && isPattern == true && isPatternView == false) {
                                isPattern = false
                            } else if (isPatternView == false) {
                                replaceFragmentWithOutAnim(KeyActiveFragment(), false)
                            }
                        }

                    }

                }


            }
        })

        viewModel.createSessionResponse.observe(this, Observer<CreateSessionResponse> { response ->
            response?.let {
                // The new SDK token is stored before getBooking is called with it, so later
                // preference reads already see it.
                Preferences.prefs?.saveValue("sdk_token", response.data?.token)
                Constants.IS_CREATE_SESSION_ALREADY_HIT = false
                viewModel.getBooking(this, response.data?.token)
                // The menu is updated so "my key" and settings match the session that now exists.
                runOnUiThread {
                    addRemoveSideMenuItem()
                }
            }
        })

        // Version errors are only logged; the dashboard keeps working.
        viewModel.versionApiError.observe(this, Observer<String> { s ->
            s?.let {
                Log.e("session error msg", it)
            }
        })

        viewModel.sessionApiError.observe(this, Observer<String> { msg ->
            msg?.let {
                // Session errors are handled only while the sdkToken field is non-empty. For any
                // code the cached lodge image url is cleared, and other codes cause nothing
                // further.
                if (sdkToken.isNullOrEmpty().not() && sdkToken!!.isNotEmpty()) {

                    Preferences.prefs?.clearValue("lodge_img_url")

                    when (it) {
                        "401" -> {
                            val booking = GetBooking.instance.booking
                            PushNotifications
                                    .removeDeviceInterest("hotel_" + booking?.getData()?.getHotelId() + "_newannouncement")
                            Preferences.prefs?.saveValue("pusher_subscribed_announcement", false)
                            val auth_token = authToken
                            if (auth_token != null && auth_token.isNotEmpty()) {
                                viewModel.createSession(this, auth_token)
                            }
                        }
                        "404" -> {
                            // A 404 puts the expiry screen on top.
                            showKeyExpireDialog()
                        }
                    }
                }
            }
        })

        viewModel.createSessionApiError.observe(this, Observer<String> {
            it?.let {
                when (it) {
                    "401" -> {
                        Dialogs.showDialogForNewDeviceLoginError(this)
                        Preferences.prefs?.saveValue("auth_token", "")
                        addRemoveSideMenuItem()
                    }
                }

            }
        })
        viewModel.isLoading.observe(this, Observer<Boolean> {
            // A false or null value hides the loader.
            if (it == true) {
                Utilities.showLoader(this)
            } else {
                Utilities.hideLoader()
            }
        })
    }

    /**
     * show update activity
     */
    private fun showUpdateActivity() {
        val intent = Intent(this, UpdateAppActivity::class.java)
        startActivity(intent)
        // The dashboard finishes so it does not remain behind the update screen.
        finish()
    }

    /***
     * check for version update
     */
    private fun checkUpdate(version: String?) {

        val pInfo = packageManager.getPackageInfo(packageName, 0)
        val versionName = pInfo.versionName

        if (versionName != null) {
            try {
                // Version names containing "(" are skipped, and a null server version skips the
                // check.
                if (!versionName.contains("(") && version != null) {

                    val serverVersion = Version(version)
                    val installedVersion = Version(versionName)
                    Log.e("version update", "" + serverVersion.compareTo(installedVersion))
                    // The update screen opens only when compareTo returns exactly 1; any exception
                    // from building or comparing the Version objects is printed and ignored.
                    if (serverVersion.compareTo(installedVersion) == 1) {
                        showUpdateActivity()
                    }


                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    /**
     * check which screen to be shown for first
     */
    private fun whichScreenToOpen(notification_type: Int?) {
        val storedAuthToken = Preferences.prefs?.getString("auth_token", "")
        val isDeviceHaveKey = Preferences.prefs?.getBoolean("device_have_key", false)
        val isExpire = Preferences.prefs?.getBoolean("expire_dilog_visible", false)
        sdkToken = Preferences.prefs?.getString("sdk_token", "")

        // The first matching rule wins: expiry flag, then pattern login, then both tokens
        // (KeyActiveFragment with a key, home without), then auth token only (hotel detail),
        // otherwise phone verification.
        when {
            isExpire == true -> {
                addFragment(ExpireScreenFragment(), false)
            }
            (Preferences.prefs?.getBoolean("is_pattern_enabled", false) == true) -> {
                addFragment(PatternLoginFragment(), false)
                isPatternView = true
            }
            (storedAuthToken.isNullOrEmpty().not() && storedAuthToken!!.isNotEmpty()) && (sdkToken.isNullOrEmpty().not() && sdkToken!!.isNotEmpty()) -> {
                if (isDeviceHaveKey == true) {
                    // KeyActiveFragment is placed with replaceFragment, while every other first
                    // screen is placed with addFragment.
                    replaceFragment(KeyActiveFragment(), false)
                } else {
                    addFragment(HomeScreenFragment(), false)
                }
            }
            (storedAuthToken.isNullOrEmpty().not() && storedAuthToken!!.isNotEmpty()) -> {
                addFragment(HotelDetailFragment(), false)
            }
            else -> {
                addFragment(VerifyPhoneNumberFragment(), false)
            }
        }
    }


    /**
     * check to show which dialog after key expire
     */
    private fun showKeyExpireDialog() {
        val review_url = Preferences.prefs?.getString("review_url", "")
        val hotelName = Preferences.prefs?.getString("lodge_name", "")?.trim()


        val title: String
        val message: String
        val button_text: String

        // Title, message and button text are chosen from whether a review url was stored.
        if (review_url != null && review_url.isNotEmpty()) {
            title = resources.getString(R.string.thanks_for_stay)
            message = resources.getString(R.string.expire_key_msg_feedback)
            button_text = resources.getString(R.string.feedback)
        } else {
            title = resources.getString(R.string.thanks_for_stay)
            message = resources.getString(R.string.expire_key_msg_call)
            button_text = resources.getString(R.string.call_front_desk)
        }
        val fragment = ExpireScreenFragment()
        val bundle = Bundle()
        bundle.putString("is_REVIEW_URL", review_url)
        // is_for_call is true only when the stored review url is an empty string; a null url gives
        // false.
        bundle.putBoolean("is_for_call", (review_url != null && review_url.isEmpty()))
        fragment.arguments = bundle
        addFragment(fragment, false)

    }

    private fun requestPermission() {
        // Posted 500 ms after onCreate. The request (code 10) asks for location, storage and
        // bluetooth together, but only when fine location is not granted and no rationale is due
        // for BLUETOOTH.
        Handler().postDelayed({
            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH)) {

                ActivityCompat.requestPermissions(
                        this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN), 10)
            }
        }, 500)
    }


}
