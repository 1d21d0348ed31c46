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
    private val runnable = Runnable { proceed() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_launcher)

        // Cleared on each launch so DashBoardModel.createSession can send its request again in
        // this process.
        Constants.IS_CREATE_SESSION_ALREADY_HIT = false

        // A recreated activity neither reposts the delay nor rereads the extras.
        if (savedInstanceState == null) {
            // proceed runs 3000 ms (3 s) later on this thread's looper.
            Handler().postDelayed(runnable, 3000)
            notificationType = intent?.extras?.getString("notification_type")
            Log.e("launch notificationtype", "" + notificationType)
            // A missing extra leaves the previous NOTIFICATION_TYPE in place.
            notificationType?.let {
                Constants.NOTIFICATION_TYPE = it
            }
        }
    }

    private fun proceed() {

        Utilities.setBookingInSingleTon()
        Utilities.setHotelInfoInSingleTon()

        // Without preferences, only the launcher layout stays on screen.
        val prefs = Preferences.getPrefs() ?: return
        if (prefs.getBoolean("is_notification", false)) {
            val intent = Intent(this, DashboardActivity::class.java)
            // The new task replaces this one, so Back cannot return to the launcher.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            finishAffinity()
            startActivity(intent)
        } else {
            replaceFragment(PushNotificationFragment(), false)
        }

    }

}
