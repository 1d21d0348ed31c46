/*
 * The Gson model of a code-check reply: a success flag and data holding a token, with each field
 * null when it is absent.
 */
package com.miviza.code.data.modal.authenticate

import com.google.gson.annotations.SerializedName

data class VerifyCodeResponse(
        @SerializedName("data")
        val data: VerifyCodeData? = null,
        @SerializedName("success")
        val success: Boolean? = null
)

data class VerifyCodeData(
        @SerializedName("token")
        val token: String? = null
)
