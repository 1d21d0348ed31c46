/*
 * Response wrapper pairing a success flag with a list of ShareGuestData entries, parsed by Gson.
 */
package com.miviza.code.data.modal.share_guest

import com.google.gson.annotations.SerializedName

data class ShareGuest(
        @SerializedName("data") val data: List<ShareGuestData>,
        @SerializedName("success") val success: Boolean
)
