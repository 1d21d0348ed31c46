/*
 * Gives activities that extend it helpers that put a BaseFragment into the container view, either
 * replacing what is there or adding on top of it. Each helper tags the fragment with its class
 * simple name and uses that same name for the back-stack entry when asked to record one.
 */
package com.miviza.code.ui.activities

import androidx.appcompat.app.AppCompatActivity

import com.miviza.code.R
import com.miviza.code.ui.fragments.BaseFragment

open class BaseActivity : AppCompatActivity() {

    fun replaceFragment(fragment: BaseFragment, addBackStack: Boolean) {

        val tag = fragment.javaClass.simpleName
        val ft = supportFragmentManager.beginTransaction()
        // Animations are set only on back-stack transactions, so a plain swap happens without
        // animation.
        if (addBackStack) {

            ft.setCustomAnimations(
                R.anim.anim_in,
                R.anim.anim_out,
                R.anim.anim_in_reverse,
                R.anim.anim_out_reverse
            )
            ft.addToBackStack(tag)

        }
        // commitAllowingStateLoss lets this run after the activity has saved its state, but the
        // change may be lost if the activity is restored.
        ft.replace(co.miviza.aubergeDeIles.R.id.container, fragment, tag).commitAllowingStateLoss()

    }

    fun replaceFragmentWithOutAnim(fragment: BaseFragment, addBackStack: Boolean) {

        val tag = fragment.javaClass.simpleName
        val ft = supportFragmentManager.beginTransaction()
        if (addBackStack) {

            ft.addToBackStack(tag)

        }
        ft.replace(co.miviza.aubergeDeIles.R.id.container, fragment, tag).commitAllowingStateLoss()

    }

    /**
     * Unlike replace, add keeps the fragments already in the container, so the new one is layered
     * over them.
     */
    fun addFragment(fragment: BaseFragment, addBackStack: Boolean) {

        val tag = fragment.javaClass.simpleName
        val ft = supportFragmentManager.beginTransaction()
        if (addBackStack) {

            ft.setCustomAnimations(
                R.anim.anim_in,
                R.anim.anim_out,
                R.anim.anim_in_reverse,
                R.anim.anim_out_reverse
            )
            ft.addToBackStack(tag)
        }
        ft.add(co.miviza.aubergeDeIles.R.id.container, fragment, tag).commitAllowingStateLoss()

    }
}
