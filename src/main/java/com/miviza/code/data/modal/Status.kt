package com.miviza.code.data.modal

import com.google.gson.annotations.SerializedName

/**
 * Modal class handle the status data of an API response
 */
data class Status(
        @SerializedName("data")
        val data: StatusData? = null,
        @SerializedName("success")
        val success: Boolean? = null
)
