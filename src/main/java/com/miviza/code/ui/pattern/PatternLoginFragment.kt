/*
 * Unlocks the app with a drawn pattern. Each finished drawing is hashed with patternSha and
 * compared with the hex hash stored under Constants.PATTERN_SHA, and SetPatternFragment hashes new
 * patterns with the same function. A match goes through openStartScreen, which picks the next
 * screen from the stored tokens. A miss counts up, clears the grid and either shows the tries left
 * or opens RecoveryPinFragment. The side menu is locked while this screen is resumed.
 */
package com.miviza.code.ui.pattern

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.miviza.code.R
import com.miviza.code.help.Preferences
import com.miviza.code.help.utils.Constants
import com.miviza.code.help.utils.Utilities
import com.miviza.code.ui.fragments.BaseFragment
import com.miviza.code.ui.fragments.home_screen.HomeScreenFragment
import com.miviza.code.ui.fragments.hotel_detail.HotelDetailFragment
import com.miviza.code.ui.fragments.key_active.KeyActiveFragment
import com.miviza.code.ui.fragments.verification.VerifyPhoneNumberFragment
import java.security.MessageDigest

/**
 * Shown at start while a pattern is set. The right pattern opens the screen the dashboard would
 * have opened; after Constants.PATTERN_COUNT wrong ones the recovery code is asked for.
 */
class PatternLoginFragment : BaseFragment() {

    /**
     * Held on this instance only and not saved, so a recreated fragment starts again at zero.
     */
    private var mWrongTries = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_pattern, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The layout is shared with SetPatternFragment, so this title is what tells the two
        // screens apart.
        view.findViewById<TextView>(R.id.txtPatternTitle)?.setText(R.string.pattern_login)
        view.findViewById<PatternLockView>(R.id.patternView)?.onPatternDrawn = { cells -> checkPattern(cells) }
    }

    private fun checkPattern(cells: List<Int>) {
        // With no preference store this is null, which never equals the hash, so no pattern is
        // accepted.
        val savedSha = Preferences.prefs?.getString(Constants.PATTERN_SHA, "")
        if (patternSha(cells) == savedSha) {
            openStartScreen(this)
            return
        }
        mWrongTries++
        requireView().findViewById<PatternLockView>(R.id.patternView)?.clearPattern()
        // Example with PATTERN_COUNT of 3: the first two misses show 2 and then 1 tries left, and
        // the third opens recovery. Nothing here resets the count.
        if (mWrongTries >= Constants.PATTERN_COUNT) {
            attachFragment(RecoveryPinFragment(), false)
        } else {
            requireView().findViewById<TextView>(R.id.txtPatternMsg)?.text =
                getString(R.string.wrong_pattern, Constants.PATTERN_COUNT - mWrongTries)
        }
    }

    // The side menu stays closed until the guest is let in.
    override fun onResume() {
        super.onResume()
        parentActivity()?.lockUnlockSideMenu(Constants.LOCK_SIDE_MENU)
    }

    override fun onPause() {
        super.onPause()
        parentActivity()?.lockUnlockSideMenu(Constants.UNLOCK_SIDE_MENU)
    }

    /**
     * Kept in the companion so SetPatternFragment can hash patterns without an instance of this
     * fragment.
     */
    companion object {
        /** SHA-256 of the cells, e.g. [0, 1, 2, 5] -> sha of "0125", in hex. */
        fun patternSha(cells: List<Int>): String =
            MessageDigest.getInstance("SHA-256").digest(cells.joinToString("").toByteArray())
                .joinToString("") { "%02x".format(it) }

        /** Opens the screen DashboardActivity.whichScreenToOpen gives once past the pattern. */
        fun openStartScreen(fragment: BaseFragment) {
            val authToken = Preferences.prefs?.getString("auth_token", "")
            val sdkToken = Preferences.prefs?.getString("sdk_token", "")
            // Both tokens set gives KeyActiveFragment if device_have_key is true, else
            // HomeScreenFragment. Only auth_token set gives HotelDetailFragment. Otherwise it is
            // VerifyPhoneNumberFragment, whatever sdk_token holds. Null and empty count alike.
            val next: BaseFragment = when {
                !authToken.isNullOrEmpty() && !sdkToken.isNullOrEmpty() ->
                    if (Preferences.prefs?.getBoolean("device_have_key", false) == true) KeyActiveFragment() else HomeScreenFragment()
                !authToken.isNullOrEmpty() -> HotelDetailFragment()
                else -> VerifyPhoneNumberFragment()
            }
            Utilities.clearAllBackStack(fragment.activity)
            fragment.attachFragment(next, false)
        }
    }
}
