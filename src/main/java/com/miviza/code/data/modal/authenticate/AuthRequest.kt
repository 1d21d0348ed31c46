/*
 * A request body that sends a phone number as the JSON field "phone".
 */
package com.miviza.code.data.modal.authenticate

import com.google.gson.annotations.SerializedName

data class AuthRequest(
        @SerializedName("phone")
        val phone: String? = null
)
