/*
 * Gson wrapper pairing a nullable StatusData payload with a nullable success flag.
 */
package com.miviza.okmodule.data.model

import com.google.gson.annotations.SerializedName

data class Status(

	@field:SerializedName("data")
	val data: StatusData? = null,

	@field:SerializedName("success")
	val success: Boolean? = null
)
