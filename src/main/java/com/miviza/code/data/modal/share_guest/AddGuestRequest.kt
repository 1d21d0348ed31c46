/*
 * Request body with a guest's nullable name and phone, for adding a guest.
 */
package com.miviza.code.data.modal.share_guest

class AddGuestRequest (
        val guest_name: String?,
        val guest_phone: String?)
