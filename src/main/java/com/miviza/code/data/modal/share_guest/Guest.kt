/*
 * Guest record parsed by Gson, mapping the snake_case first_name and last_name JSON keys onto
 * camelCase properties.
 */
package com.miviza.code.data.modal.share_guest

import com.google.gson.annotations.SerializedName

data class Guest(
        @SerializedName("first_name") val firstName: String,
        @SerializedName("id") val id: Int,
        @SerializedName("last_name") val lastName: String,
        @SerializedName("phone") val phone: String
)
