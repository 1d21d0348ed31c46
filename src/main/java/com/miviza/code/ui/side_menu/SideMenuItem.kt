/*
 * Holds one side menu entry: an optional icon and an optional name.
 */
package com.miviza.code.ui.side_menu

import android.graphics.drawable.Drawable

data class SideMenuItem(val icon: Drawable?, val name : String?)
