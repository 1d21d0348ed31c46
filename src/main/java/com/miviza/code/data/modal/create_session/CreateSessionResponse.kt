/*
 * The Gson model of a session-creation reply: a success flag and data holding a token, with each
 * field null when the JSON lacks it.
 */
package com.miviza.code.data.modal.create_session

import com.google.gson.annotations.SerializedName

data class CreateSessionResponse(
        @SerializedName("data")
        val data: CreateSessionData? = null,
        @SerializedName("success")
        val success: Boolean? = null
)

data class CreateSessionData(
        @SerializedName("token")
        val token: String? = null
)
