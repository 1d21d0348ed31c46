/*
 * Holds the data object of a Status reply. Gson maps each field from the key named in its
 * SerializedName, and a field stays null when its key is absent.
 */
package com.miviza.code.data.modal

import com.google.gson.annotations.SerializedName

data class StatusData(
        @SerializedName("id")
        val id: Int? = null,
        @SerializedName("code")
        val code: Int? = null,
        @SerializedName("temp_token")
        val tempToken: String? = null,
        @SerializedName("file")
        val file: String? = null,
        @SerializedName("line")
        val line: Int? = null,
        @SerializedName("message")
        val message: String? = null,
        @SerializedName("url")
        val url: String? = null,
        @SerializedName("version")
        val version: String? = null
)
