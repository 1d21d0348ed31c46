package com.miviza.code.help

import android.app.Activity
import android.app.AlertDialog
import android.text.TextUtils

import com.miviza.code.R
import com.miviza.code.callbacks.CustomDialogCallBack
import com.miviza.code.help.utils.Utilities

/**
 * The app's alert dialogs. Each does nothing when the activity is null or finishing.
 */
object Dialogs {

    /**
     * One button (btnTitle) when isSingleBtn, else a Cancel button beside it. With a phone number
     * the main button dials it. With a callback the main button calls posBtnClickHandling and
     * Cancel calls okButtonClickHandling.
     */
    fun showDialogForError(
        activity: Activity?,
        isNoKey: Boolean,
        title: String?,
        msg: String?,
        btnTitle: String?,
        phone: String?,
        isCancelable: Boolean,
        isSingleBtn: Boolean,
        callBack: CustomDialogCallBack?
    ) {
        if (activity == null || activity.isFinishing) return
        val builder = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(msg)
            .setCancelable(isCancelable)
            .setPositiveButton(btnTitle ?: activity.getString(R.string.ok)) { dialog, _ ->
                dialog.dismiss()
                if (!TextUtils.isEmpty(phone)) Utilities.callToNumber(activity, phone)
                callBack?.posBtnClickHandling()
            }
        if (!isSingleBtn) {
            builder.setNegativeButton(android.R.string.cancel) { dialog, _ ->
                dialog.dismiss()
                callBack?.okButtonClickHandling()
            }
        }
        builder.show()
    }

    /**
     * Tells the guest that the key was set up on another phone, so this one has to sign in again.
     */
    fun showDialogForNewDeviceLoginError(activity: Activity?) {
        if (activity == null || activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle(R.string.alert)
            .setMessage(R.string.new_device_login_msg)
            .setCancelable(false)
            .setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * Allow calls posBtnClickHandling, Don't allow calls okButtonClickHandling.
     */
    fun showAlertDialogForNotification(
        activity: Activity?,
        title: String?,
        msg: String?,
        callBack: CustomDialogCallBack?
    ) {
        if (activity == null || activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton(R.string.allow) { dialog, _ ->
                dialog.dismiss()
                callBack?.posBtnClickHandling()
            }
            .setNegativeButton(R.string.dont_allow) { dialog, _ ->
                dialog.dismiss()
                callBack?.okButtonClickHandling()
            }
            .show()
    }
}
