/*
 * Declares Retrofit GET endpoints for guest mobile keys, each sending the given token as the
 * Authorization header.
 */
package com.miviza.okmodule.data.Api

import com.miviza.okmodule.data.model.GuestAdditionModule.AdditionalModuleResponse
import com.miviza.okmodule.data.model.GuestMobileKeys.GuestMobileKeysResponse

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path

interface WebService {
    /**
     * The roomID argument replaces {roomId}, and the body is deserialized as
     * AdditionalModuleResponse, whose nullable key field carries the room key.
     */
    @GET("guest_mobile_keys/mobileKey/{roomId}")
    fun sendKeyForOpenDoor(
        @Header("Authorization") token: String,
        @Path("roomId") roomID: Int
    ): Call<AdditionalModuleResponse>

    @GET("guest_mobile_keys")
    fun fetchKeys(@Header("Authorization") token: String): Call<GuestMobileKeysResponse>
}
