/*
 * A request body that sends the first name, last name and email as first_name, last_name and
 * email.
 */
package com.miviza.code.data.modal.update_name

import com.google.gson.annotations.SerializedName

data class UpdateNameRequest(
        @SerializedName("first_name")
        val firstName: String? = null,
        @SerializedName("last_name")
        val lastName: String? = null,
        @SerializedName("email")
        val email: String? = null
)
