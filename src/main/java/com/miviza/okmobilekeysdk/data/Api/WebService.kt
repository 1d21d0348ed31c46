/*
 * Retrofit calls for fetching the guest's mobile keys, requesting a test key and reporting a
 * battery level, each sending the token in the Authorization header.
 */
package com.miviza.okmobilekeysdk.data.Api

import com.miviza.okmobilekeysdk.data.model.fetchKey.FetchKeyResponse
import com.miviza.v2programmer.model.battery.BatteryRequest
import com.miviza.v2programmer.model.login.testmodule.TestModuleRequest
import com.miviza.v2programmer.model.login.testmodule.TestModuleResponse
import com.miviza.v2programmer.model.publickey.BatteryResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface WebService {
    @GET("okc/mobile_keys")
    fun fetchKeys(@Header("Authorization") token: String): Call<FetchKeyResponse>

    /**
     * Unlike fetchKeys, these two take a nullable token, and Retrofit leaves out a header whose
     * value is null.
     */
    @POST("okc/test_key")
    fun getTestKey(@Header("Authorization") token: String?, @Body request: TestModuleRequest): Call<TestModuleResponse>

    @POST("okc/battery_level")
    fun addBatteryLevel(@Header("Authorization") token: String?, @Body request: BatteryRequest): Call<BatteryResponse>
}
