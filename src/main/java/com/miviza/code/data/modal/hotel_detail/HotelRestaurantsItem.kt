/*
 * A restaurant's title, description and reservation URL, each null when absent.
 */
package com.miviza.code.data.modal.hotel_detail

import com.google.gson.annotations.SerializedName

data class HotelRestaurantsItem(
    @SerializedName("title")
    val title: String? = null,
    @SerializedName("description")
    val description: String? = null,
    @SerializedName("reservation_url")
    val reservationUrl: String? = null
)
