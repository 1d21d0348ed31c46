/*
 * Adds a lookup of the menu view and a one-call close of the start-side drawer to DrawerLayout.
 */
package com.miviza.code.ui.side_menu

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

/**
 * The dashboard's drawer; its SideMenuView child is the menu.
 */
class SideMenuLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    DrawerLayout(context, attrs) {

    val menuView: View?
        get() = (0 until childCount).map { getChildAt(it) }.firstOrNull { it is SideMenuView }

    fun closeDrawer() {
        closeDrawer(GravityCompat.START)
    }
}
