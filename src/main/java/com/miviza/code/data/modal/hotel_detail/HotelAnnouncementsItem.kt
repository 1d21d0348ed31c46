package com.miviza.code.data.modal.hotel_detail

import com.google.gson.annotations.SerializedName

/**
 * start and end are UTC times ("yyyy-MM-dd'T'HH:mm:ss").
 */
data class HotelAnnouncementsItem(
    @SerializedName("title")
    val title: String? = null,
    @SerializedName("description")
    val description: String? = null,
    @SerializedName("start")
    val start: String? = null,
    @SerializedName("end")
    val end: String? = null
)
