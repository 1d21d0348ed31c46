/*
 * Checks the second drawing of the pattern against the hash passed in the arguments. On a match it
 * saves the hash, the enabled flag and an eight-digit recovery code in Preferences and shows that
 * code. It then either goes on to the start screen or closes both pattern steps. A mismatch only
 * shows a message, and the guest can draw again.
 */
package com.miviza.code.ui.pattern

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.miviza.code.R
import com.miviza.code.help.Dialogs
import com.miviza.code.help.Preferences
import com.miviza.code.help.utils.Constants
import com.miviza.code.ui.fragments.BaseFragment
import java.security.SecureRandom

/**
 * Second step: the pattern drawn again must match SetPatternFragment's. Then its hash, the
 * enabled flag and a new recovery code are saved, and the code is shown to the guest.
 */
class ConfirmPatternFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_pattern, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.txtPatternTitle)?.setText(R.string.confirm_pattern)
        view.findViewById<View>(R.id.imgBackIcon)?.visibility = View.VISIBLE
        view.findViewById<View>(R.id.imgBackIcon)?.setOnClickListener { goBack() }
        // The grid is cleared before comparing, so after a mismatch it is empty and ready for
        // another try.
        view.findViewById<PatternLockView>(R.id.patternView)?.onPatternDrawn = { cells ->
            requireView().findViewById<PatternLockView>(R.id.patternView)?.clearPattern()
            val sha = PatternLoginFragment.patternSha(cells)
            if (sha != arguments?.getString(Constants.PATTERN_SHA)) {
                requireView().findViewById<TextView>(R.id.txtPatternMsg)?.setText(R.string.pattern_mismatch)
            } else {
                savePattern(sha)
            }
        }
    }

    private fun savePattern(sha: String) {
        // nextInt(90000000) gives 0..89999999, so the code is always 10000000..99999999, exactly
        // eight digits.
        val recoveryCode = (10000000 + SecureRandom().nextInt(90000000)).toString()
        Preferences.prefs?.saveValue(Constants.PATTERN_SHA, sha)
        Preferences.prefs?.saveValue(Constants.IS_PATTERN_ENABLED, true)
        Preferences.prefs?.saveValue(Constants.RECOVERY_CODE, recoveryCode)
        // The dialog belongs to the activity, so it stays up while the fragments change below it.
        Dialogs.showDialogForError(activity, true, getString(R.string.recovery_code_title),
            getString(R.string.recovery_code_msg, recoveryCode), getString(R.string.ok), "", false, true, null)
        // After recovery the guest goes on into the app; from Settings both pattern steps close.
        if (arguments?.getBoolean(Constants.RECOVERY_FROM) == true) {
            PatternLoginFragment.openStartScreen(this)
        } else {
            // Removes the back-stack entry named after SetPatternFragment and every entry above
            // it, this one included.
            parentFragmentManager.popBackStack(SetPatternFragment::class.java.simpleName, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }
}
