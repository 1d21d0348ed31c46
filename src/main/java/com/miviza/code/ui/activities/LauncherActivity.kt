/*
 * Splash screen that waits three seconds and then opens the dashboard in a fresh task or shows the
 * push-notification fragment, chosen by a stored preference. It also clears the create-session
 * guard and copies any notification type from the launch extras into Constants.
 */
package com.miviza.code.ui.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log

import com.miviza.code.R
import com.miviza.code.help.Preferences
import com.miviza.code.help.utils.Constants
import com.miviza.code.help.utils.Utilities
import com.miviza.code.ui.fragments.push_notification.PushNotificationFragment
import com.miviza.code.ui.activities.dashbaord.DashboardActivity

class LauncherActivity : BaseActivity() {
    private var notificationType: String? = null
    /**
     * The same runnable instance is posted and removed, which lets onDestroy cancel the pending
     * call.
     */
    private val runnable = Runnable { proceed() }
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_launcher)

        Constants.IS_CREATE_SESSION_ALREADY_HIT = false

        // A recreated activity does not reread the extras; it posts the delay again while no
        // screen has been shown.
        if (savedInstanceState == null) {
            handler.postDelayed(runnable, 3000)
            notificationType = intent?.extras?.getString("notification_type")
            Log.e("launch notificationtype", "" + notificationType)
            notificationType?.let {
                Constants.NOTIFICATION_TYPE = it
            }
        } else if (supportFragmentManager.findFragmentById(R.id.container) == null) {
            handler.postDelayed(runnable, 3000)
        }
    }

    override fun onDestroy() {
        // The pending delay goes with the activity, so it never runs on a destroyed one.
        handler.removeCallbacks(runnable)
        super.onDestroy()
    }

    private fun proceed() {

        Utilities.setBookingInSingleTon()
        Utilities.setHotelInfoInSingleTon()

        // Without preferences the method returns before showing anything.
        val prefs = Preferences.getPrefs() ?: return
        if (prefs.getBoolean("is_notification", false)) {
            val intent = Intent(this, DashboardActivity::class.java)
            // NEW_TASK with CLEAR_TASK makes the dashboard the root of a new task, and
            // finishAffinity closes this activity, so pressing back does not return to the splash.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            finishAffinity()
            startActivity(intent)
        } else {
            // There is no back-stack entry, so pressing back does not undo this replace.
            replaceFragment(PushNotificationFragment(), false)
        }

    }

}
