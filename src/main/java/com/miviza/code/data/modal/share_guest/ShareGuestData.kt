/*
 * One entry in a ShareGuest list, pairing its own id with the nested Guest.
 */
package com.miviza.code.data.modal.share_guest

import com.google.gson.annotations.SerializedName

data class ShareGuestData(
        @SerializedName("guest") val guest: Guest,
        @SerializedName("id") val id: Int
)
