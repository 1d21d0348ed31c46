/*
 * Wraps the detail record in the API's data and success envelope.
 */
package com.miviza.code.data.modal.hotel_detail

import com.google.gson.annotations.SerializedName

data class HotelDetailResponse(

    @SerializedName("data") val hotelDetailData: HotelDetailData? = null,

    @SerializedName("success") val success: Boolean? = null
)
