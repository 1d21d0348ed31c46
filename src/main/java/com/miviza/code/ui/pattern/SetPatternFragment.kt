/*
 * Takes a new pattern on the shared pattern layout, with the back icon shown. The finished drawing
 * is cleared from the grid and hashed with PatternLoginFragment.patternSha. The hash is then
 * passed, together with the recovery flag, in the arguments of ConfirmPatternFragment. Nothing is
 * stored at this step.
 */
package com.miviza.code.ui.pattern

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.miviza.code.R
import com.miviza.code.help.utils.Constants
import com.miviza.code.ui.fragments.BaseFragment

/**
 * First step of setting a pattern (from Settings, or with Constants.RECOVERY_FROM after the
 * recovery code): the drawn pattern's hash goes on to ConfirmPatternFragment.
 */
class SetPatternFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_pattern, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.txtPatternTitle)?.setText(R.string.draw_pattern)
        view.findViewById<View>(R.id.imgBackIcon)?.visibility = View.VISIBLE
        view.findViewById<View>(R.id.imgBackIcon)?.setOnClickListener { goBack() }
        view.findViewById<PatternLockView>(R.id.patternView)?.onPatternDrawn = { cells ->
            requireView().findViewById<PatternLockView>(R.id.patternView)?.clearPattern()
            val fragment = ConfirmPatternFragment()
            val bundle = Bundle()
            bundle.putString(Constants.PATTERN_SHA, PatternLoginFragment.patternSha(cells))
            bundle.putBoolean(Constants.RECOVERY_FROM, arguments?.getBoolean(Constants.RECOVERY_FROM) == true)
            fragment.arguments = bundle
            attachFragment(fragment, true)
        }
    }
}
