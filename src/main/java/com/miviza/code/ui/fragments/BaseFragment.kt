/*
 * Base class for screens placed in the activity's R.id.container. onCreate stores the host
 * activity and this fragment, and the other helpers read those fields. Each onResume registers a
 * push listener for the visible activity. For a data message it posts a local notification, then
 * acts on notification_type: type 4 shows the expire screen after 500 ms, type 6 calls
 * updateAnnouncement, and anything else calls update, which asks DashboardActivity to reload the
 * booking. attachFragment and addFragment do nothing until onCreate has stored the activity.
 */
package com.miviza.code.ui.fragments

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import co.miviza.aubergeDeIles.R

import com.google.firebase.messaging.RemoteMessage
import com.miviza.code.callbacks.UpdateListener
import com.miviza.code.help.Preferences
import com.miviza.code.help.utils.Constants
import com.miviza.code.help.utils.NotificationHelper
import com.miviza.code.help.utils.Utilities
import com.miviza.code.ui.activities.dashbaord.DashboardActivity
import com.miviza.code.ui.fragments.expired.ExpireScreenFragment
import com.miviza.code.ui.fragments.key_active.KeyActiveFragment
import com.pusher.pushnotifications.PushNotificationReceivedListener
import com.pusher.pushnotifications.PushNotifications

/**
 * The class provides the utility methods to add/replace fragments
 */
open class BaseFragment : Fragment(), UpdateListener {
    /**
     * Set in onCreate; while null, every navigation helper skips its work.
     */
    private var mActivity: FragmentActivity? = null
    private var mNotificationManager: NotificationManager? = null

    /**
     * Points to this instance, so the push listener can call the subclass's update overrides.
     */
    private var mBaseFragment: BaseFragment? = null

    /**
     * Runs the delayed expire-screen runnable on the thread that created the fragment.
     */
    private val mHandler = Handler()
    private var mReviewUrl: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity
        mBaseFragment = this
    }

    override fun onResume() {
        super.onResume()
        Log.e("calling","callononResume")
        // The listener is replaced on each resume and is tied to the current visible activity.
        PushNotifications.setOnMessageReceivedListenerForVisibleActivity(mActivity!!, object : PushNotificationReceivedListener {
            override fun onMessageReceived(remoteMessage: RemoteMessage) {
                if (remoteMessage.data.isNotEmpty()) {
                    Log.e("noti", "received:: " + remoteMessage.data)
                    val eventData = remoteMessage.data
                    // Stored in dataList so that later reads use the latest message's payload.
                    dataList = eventData
                    val messageBody = dataList!!["body"]
                    val title = dataList!!["title"]

                    var notificationType: String?
                    notificationType = dataList?.get("notification_type")
                    Log.e("notificationType", "notificationType $notificationType")
                    // Shows a system notification whatever the type; the branches below only add
                    // in-app reactions.
                    val nh = NotificationHelper(activity!!)
                    nh.createNotification(title, messageBody, notificationType)

                    val baseFragment = getBaseFragment()
                    // The type string must parse as an integer; a missing type goes to the else
                    // branch.
                    if (notificationType != null && notificationType.toInt() == 4) {
                        mHandler.postDelayed(mShowExpireScreenRunnable, 500)
                    } else if (notificationType != null && notificationType.toInt() == 6) {
                        baseFragment.updateAnnouncement()
                    } else {
                        // Clears the expire-dialog flag before refreshing; for example, type 3
                        // takes this path and calls update.
                        Preferences.getPrefs()?.saveValue("expire_dilog_visible", false)
                        baseFragment.update()
                    }
                }
            }
        })

        // Any notifications already shown are dismissed once the screen is visible again.
        mNotificationManager = activity?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Clears Previously Generated Notifications Once the Fragment Resumes
        mNotificationManager?.cancelAll()
    }

    override fun onPause() {
        super.onPause()
        Log.e("calling","callonPause")

    }

    /**
     * Returns this fragment. The cast holds only after onCreate has run.
     */
    fun getBaseFragment(): BaseFragment {
        return mBaseFragment as BaseFragment
    }

    /**
     * To navigate to next Fragment
     *
     * @param fragment       : fragment to which you want to navigate
     * @param addToBackStack : true if you want to add the current fragment to back stack
     */
    fun attachFragment(fragment: Fragment, addToBackStack: Boolean) {
        // The simple class name is the transaction tag, and also the back-stack name when
        // addToBackStack is true.
        val fragmentTag = fragment.javaClass.simpleName
        Log.e("tag", "" + fragmentTag)
        val fragmentManager = if (mActivity != null) mActivity!!.supportFragmentManager else null
        val mTransaction = fragmentManager?.beginTransaction()
        // Enter and exit animations, plus the reverse pair played when the back stack is popped.
        mTransaction?.setCustomAnimations(com.miviza.code.R.anim.anim_in, com.miviza.code.R.anim.anim_out, com.miviza.code.R.anim.anim_in_reverse, com.miviza.code.R.anim.anim_out_reverse)
        if (addToBackStack) {
            mTransaction?.addToBackStack(fragmentTag)
        }

        /* Commit even if the Activity state has been saved*/
        mTransaction?.replace(R.id.container, fragment, fragmentTag)?.commitAllowingStateLoss()
    }

    /**
     * To add one Fragment over other
     *
     * @param fragment       : fragment to which you want to add
     * @param addToBackStack : true if you want to add the current fragment to back stack
     */
    fun addFragment(fragment: Fragment, addToBackStack: Boolean) {
        // Same as attachFragment, but the new fragment is stacked on top and the current one stays
        // in the container.
        val fragmentTag = fragment.javaClass.simpleName
        Log.e("tag", "" + fragmentTag)
        val fragmentManager = if (mActivity != null) mActivity!!.supportFragmentManager else null
        val mTransaction = fragmentManager?.beginTransaction()
        mTransaction?.setCustomAnimations(com.miviza.code.R.anim.anim_in, com.miviza.code.R.anim.anim_out, com.miviza.code.R.anim.anim_in_reverse, com.miviza.code.R.anim.anim_out_reverse)
        if (addToBackStack) {
            mTransaction?.addToBackStack(fragmentTag)
        }

        /* Commit even if the Activity state has been saved*/
        mTransaction?.add(R.id.container, fragment, fragmentTag)?.commitAllowingStateLoss()

    }

    /**
     * To Navigate back
     */
    protected fun goBack() {
        // Passes the back press to the host activity, which pops the back stack or finishes.
        if (mActivity != null) {
            mActivity!!.onBackPressed()
        }
    }

    /**
     * Null when the host is not a DashboardActivity, so callers must check for it.
     */
    fun parentActivity(): DashboardActivity? {

        val activity = activity
        if (activity is DashboardActivity) {
            return activity
        }
        return null
    }

    /**
     * Skipped while KeyActiveFragment fills the container; otherwise asks the dashboard for the
     * booking with argument 1.
     */
    override fun update() {
        Utilities.hideKeyboard(activity!!)
        val fragment = activity?.supportFragmentManager?.findFragmentById(R.id.container)
        if (fragment !is KeyActiveFragment) {
            val mainActivity = parentActivity()
            if (mainActivity != null) {
                mainActivity.getBookingOrCreateSession(1)
            }
        }
    }

    /**
     * Does nothing here; subclasses override it to react to type 6 pushes.
     */
    override fun updateAnnouncement() {}


    /**
     * Posted 500 ms after a type 4 push; resets the manual check-out flag before it shows the
     * screen.
     */
    private val mShowExpireScreenRunnable = object : Runnable {
        override fun run() {
            Constants.IS_MANUAL_CHECK_OUT = false
            val fragment = activity?.supportFragmentManager?.findFragmentById(R.id.container)
            showKeyExpireScreen()
        }
    }


    fun showKeyExpireScreen() {

        // An unset review URL reads as the default value.
        mReviewUrl = Preferences.getPrefs()?.getString("review_url", "")

        // Only a visible fragment swaps in the expire screen, so a push that arrives while hidden
        // is dropped.
        if (isVisible) {
            val fragment = ExpireScreenFragment()
            val bundle = Bundle()
            bundle.putString("is_REVIEW_URL", mReviewUrl)
            // True when a review URL is present but has no characters; a null URL gives false.
            bundle.putBoolean("is_for_call", mReviewUrl != null && mReviewUrl!!.length <= 0)
            fragment.arguments = bundle
            attachFragment(fragment, false)
        }
    }
    /**
     * Holds the payload of the most recent push message.
     */
    private var dataList: Map<String, String>? = null

    /**
     * Restarts the DashboardActivity as a new task
     */
    fun gotoHomeScreen(isForCall: Boolean) {
        val intent = Intent(mActivity, DashboardActivity::class.java)
        // Clearing the task drops every existing activity, so the dashboard becomes the only
        // screen.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        mActivity?.startActivity(intent)
    }
}
