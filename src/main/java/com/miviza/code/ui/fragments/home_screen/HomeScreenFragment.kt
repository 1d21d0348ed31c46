/*
 * Shows the home screen inside DashboardActivity, with a get-my-key entry point and a drawer
 * button. When the view is created, it wires the three click targets to this fragment and unlocks
 * the activity's side menu. On every resume, it pops the activity's back stack, refreshes the
 * side-menu items and sets the returning-user message. Tapping the key image or text routes by the
 * stored auth_token: a non-empty token opens KeyActiveFragment with false, and an empty one opens
 * VerifyPhoneNumberFragment with true.
 */
package com.miviza.code.ui.fragments.home_screen

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView

import com.miviza.code.R
import com.miviza.code.help.Preferences
import com.miviza.code.help.utils.Constants
import com.miviza.code.help.views.CustomFontTextView
import com.miviza.code.ui.activities.dashbaord.DashboardActivity
import com.miviza.code.ui.fragments.BaseFragment
import com.miviza.code.ui.fragments.key_active.KeyActiveFragment
import com.miviza.code.ui.fragments.verification.VerifyPhoneNumberFragment

class HomeScreenFragment : BaseFragment(), View.OnClickListener {


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home_screen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs here rather than in onCreateView because setListeners uses requireView, which needs
        // the view that onCreateView has already returned.
        setListeners()
        (activity as DashboardActivity).lockUnlockSideMenu(Constants.UNLOCK_SIDE_MENU)
    }

    override fun onResume() {
        super.onResume()

        // Removes the top back-stack entry each time this screen comes back to the foreground.
        activity?.supportFragmentManager?.popBackStack()

        // Called from the main thread in onResume, so runOnUiThread runs this at once rather than
        // queuing it.
        activity?.runOnUiThread(object :Runnable{
            override fun run() {
                parentActivity()?.addRemoveSideMenuItem()
            }
        })

        // Overwrites the layout's text on every resume, so the returning-user message is always
        // the one shown.
        requireView().findViewById<CustomFontTextView>(R.id.txtMsg)?.setText(resources.getString(R.string.home_screen_msg_returning))
    }

    private fun setListeners() {
        requireView().findViewById<ImageView>(R.id.imgGetMyKey)?.setOnClickListener(this)
        requireView().findViewById<CustomFontTextView>(R.id.txtGetMyKey)?.setOnClickListener(this)
        requireView().findViewById<AppCompatImageView>(R.id.imgDrawerIcon)?.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {

            // The key image and its label act as a single button.
            co.miviza.aubergeDeIles.R.id.imgGetMyKey, co.miviza.aubergeDeIles.R.id.txtGetMyKey -> {
                getMyKeyClickHandler()
            }
            co.miviza.aubergeDeIles.R.id.imgDrawerIcon -> {
                (activity as DashboardActivity).openCloseSideMenu()
            }

        }
    }

    private fun getMyKeyClickHandler() {
        // If prefs is null, nothing happens. A missing key falls back to the empty string, which
        // sends the user to verification.
        Preferences.prefs?.getString("auth_token", "")?.let { authToken ->
            if (authToken.length > 0) {
                /***
                 * Navigate user directly to the key active screen
                 */
                attachFragment(KeyActiveFragment(),false)
            } else {
                /**
                 * Navigate user to the verify screen by clicking on get my key return user
                 */
                attachFragment(VerifyPhoneNumberFragment(),true)
            }
        }
    }



}
