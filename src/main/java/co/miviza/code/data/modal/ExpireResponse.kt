/*
 * Holds a JSON reply with a nullable data string and a success flag.
 */
package co.miviza.code.data.modal

import com.google.gson.annotations.SerializedName

data class ExpireResponse (
    @SerializedName("data")
    val `data`: String?,
    @SerializedName("success")
    val success: Boolean
)
