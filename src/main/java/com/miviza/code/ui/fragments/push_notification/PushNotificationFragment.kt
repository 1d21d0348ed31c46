/*
 * Shows a screen whose next button asks the user about push notifications and then sends them to
 * the dashboard. A click on the button reads the stored "is_notification" flag and, when it reads
 * false, opens an alert whose callbacks come back to this fragment. The positive callback stores
 * the flag as true before leaving, while the ok callback leaves without storing it. Leaving starts
 * the dashboard in a fresh task after finishing every activity in the current affinity.
 */
package com.miviza.code.ui.fragments.push_notification

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.miviza.code.R
import com.miviza.code.callbacks.CustomDialogCallBack
import com.miviza.code.help.Dialogs
import com.miviza.code.help.Preferences
import com.miviza.code.help.utils.Utilities
import com.miviza.code.help.views.CustomFontButton
import com.miviza.code.ui.activities.dashbaord.DashboardActivity
import com.miviza.code.ui.fragments.BaseFragment

class PushNotificationFragment : BaseFragment(), View.OnClickListener,
    CustomDialogCallBack {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_push_notification, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setListener()

    }

    /**
     * Looks the button up through the fragment's view, so it must run after onCreateView has
     * returned a view, as it does from onViewCreated.
     */
    private fun setListener() {
        view?.findViewById<CustomFontButton>(R.id.btnNext)?.setOnClickListener(this)

    }

    override fun onClick(view: View?) {
        Utilities.stopMultiClick(view)
        when (view?.id) {

            R.id.btnNext -> {
               showDialogs()
            }
        }
    }

    private fun showDialogs() {
        // If prefs is null the result is null, which does not equal false, so no dialog opens;
        // only a stored or defaulted false opens it.
        val isNotificationAllowed = Preferences.prefs?.getBoolean("is_notification", false)
        if (isNotificationAllowed == false) {
            alertForNotification()
        }
    }

    private fun alertForNotification() {
        Dialogs.showAlertDialogForNotification(
            activity,
            resources.getString(R.string.push_notification_dialog_alert_title),
            resources.getString(R.string.push_notification_dialog_alert_message), this
        )
    }
    private fun goToDashboard() {
        val intent = Intent(activity, DashboardActivity::class.java)
        // CLEAR_TASK together with NEW_TASK makes the dashboard the root of a new, emptied task,
        // so back does not return here.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        activity?.finishAffinity()
        startActivity(intent)
    }

    override fun okButtonClickHandling() {
        goToDashboard()
    }


    override fun posBtnClickHandling() {
        Preferences.prefs?.saveValue("is_notification", true)
        goToDashboard()
    }


}
