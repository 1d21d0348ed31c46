/*
 * Callback interface with two no-argument hooks, updateAnnouncement and update.
 */
package com.miviza.code.callbacks

interface UpdateListener {
    fun updateAnnouncement()
    fun update()
}
