/*
 * Gson payload of the room-key response, mapping the JSON "key" field.
 */
package com.miviza.okmodule.data.model.GuestAdditionModule

import com.google.gson.annotations.SerializedName

data class Data(

	@field:SerializedName("key")
	val key: String? = null
)
