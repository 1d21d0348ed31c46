/*
 * A request body that sends the code together with the device's platform, OS version and brand;
 * Gson writes osVersion as "os_version".
 */
package com.miviza.code.data.modal.authenticate

import com.google.gson.annotations.SerializedName

data class VerifyAuthCodeRequest(
        @SerializedName("code")
        val code: String? = null,
        @SerializedName("platform")
        val platform: String? = null,
        @SerializedName("os_version")
        val osVersion: String? = null,
        @SerializedName("brand")
        val brand: String? = null
)
