package com.miviza.code.ui.side_menu

import android.app.Activity

import androidx.appcompat.app.ActionBarDrawerToggle

/**
 * Keeps the action bar's menu icon in step with the side menu drawer.
 */
class SideMenuToggle(activity: Activity, layout: SideMenuLayout?, openRes: Int, closeRes: Int) :
    ActionBarDrawerToggle(activity, layout, openRes, closeRes)
