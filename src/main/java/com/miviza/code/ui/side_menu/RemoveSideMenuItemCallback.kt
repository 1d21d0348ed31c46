/*
 * Declares one callback, addRemoveMyKey, which takes no arguments and returns nothing.
 */
package com.miviza.code.ui.side_menu

interface RemoveSideMenuItemCallback {
    fun addRemoveMyKey()
}
