/*
 * Checks a typed code against the string stored under Constants.RECOVERY_CODE. On a match it opens
 * SetPatternFragment with Constants.RECOVERY_FROM set to true, so that flag travels on with the
 * new pattern. An empty input, or a wrong or unset saved code, only changes the message line, and
 * this screen has no limit on tries. As on the pattern screen, the side menu is locked while it is
 * resumed.
 */
package com.miviza.code.ui.pattern

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.miviza.code.R
import com.miviza.code.help.Preferences
import com.miviza.code.help.utils.Constants
import com.miviza.code.help.utils.Utilities
import com.miviza.code.ui.fragments.BaseFragment

/**
 * Asked for after too many wrong patterns: the saved recovery code lets the guest set a new
 * pattern and go on into the app.
 */
class RecoveryPinFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_recovery_pin, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.btnRecover)?.setOnClickListener { checkCode() }
    }

    private fun checkCode() {
        Utilities.hideKeyboard(activity)
        // Spaces around the typed code are trimmed, but the saved code is compared exactly as
        // stored.
        val code = requireView().findViewById<EditText>(R.id.edtRecoveryCode)?.text.toString().trim()
        val savedCode = Preferences.prefs?.getString(Constants.RECOVERY_CODE, "")
        val txtMsg = requireView().findViewById<TextView>(R.id.txtRecoveryMsg)
        when {
            code.isEmpty() -> txtMsg?.setText(R.string.please_enter_recovery_code)
            // With no saved code, no input can pass.
            savedCode.isNullOrEmpty() || code != savedCode -> txtMsg?.setText(R.string.wrong_recovery_code)
            else -> {
                val fragment = SetPatternFragment()
                val bundle = Bundle()
                bundle.putBoolean(Constants.RECOVERY_FROM, true)
                fragment.arguments = bundle
                attachFragment(fragment, true)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        parentActivity()?.lockUnlockSideMenu(Constants.LOCK_SIDE_MENU)
    }

    override fun onPause() {
        super.onPause()
        parentActivity()?.lockUnlockSideMenu(Constants.UNLOCK_SIDE_MENU)
    }
}
