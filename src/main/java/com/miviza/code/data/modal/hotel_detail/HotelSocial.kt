/*
 * A hotel's Facebook, Instagram, Twitter and LinkedIn links; each stays null when the JSON lacks
 * it.
 */
package com.miviza.code.data.modal.hotel_detail

import com.google.gson.annotations.SerializedName

data class HotelSocial(
    @SerializedName("facebook")
    val facebook: String? = null,
    @SerializedName("instagram")
    val instagram: String? = null,
    @SerializedName("twitter")
    val twitter: String? = null,
    @SerializedName("linkedin")
    val linkedin: String? = null
)
