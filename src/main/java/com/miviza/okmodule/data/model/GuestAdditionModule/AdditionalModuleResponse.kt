/*
 * Gson model for the room-key response, pairing a nullable data payload with a nullable success
 * flag.
 */
package com.miviza.okmodule.data.model.GuestAdditionModule

import com.google.gson.annotations.SerializedName

data class AdditionalModuleResponse(

	@field:SerializedName("data")
	val data: Data? = null,

	@field:SerializedName("success")
	val success: Boolean? = null
)
