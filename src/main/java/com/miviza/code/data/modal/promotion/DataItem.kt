/*
 * One promotion's title, description and full image URL, each nullable.
 */
package com.miviza.code.data.modal.promotion

import com.google.gson.annotations.SerializedName

data class DataItem(
        @SerializedName("title")
        val title: String? = null,
        @SerializedName("description")
        val description: String? = null,
        @SerializedName("full_image_url")
        val fullImageUrl: String? = null
)
