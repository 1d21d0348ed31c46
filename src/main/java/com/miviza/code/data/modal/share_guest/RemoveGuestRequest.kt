/*
 * Request body holding only a nullable session_id, for removing a guest.
 */
package com.miviza.code.data.modal.share_guest

data class RemoveGuestRequest(val session_id:Int?)
