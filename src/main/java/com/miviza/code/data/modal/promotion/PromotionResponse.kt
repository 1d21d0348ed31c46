/*
 * A page of promotions: the items, a Pagination that tells whether more pages exist, and a success
 * flag.
 */
package com.miviza.code.data.modal.promotion

import com.google.gson.annotations.SerializedName
import com.miviza.code.data.modal.search_hotel.Pagination

data class PromotionResponse(
        @SerializedName("data")
        val data: List<DataItem>? = null,
        @SerializedName("pagination")
        val pagination: Pagination? = null,
        @SerializedName("success")
        val success: Boolean? = null
)
