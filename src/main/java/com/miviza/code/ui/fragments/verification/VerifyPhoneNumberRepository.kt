/*
 * Sends a verification-code request through the shared WebService and reports the result through
 * one of two callbacks. A body goes to successHandler. An error body goes to failureHandler, with
 * a fixed message for HTTP 500 and ApiHelper.handleApiError's text otherwise. A response with
 * neither body calls neither handler.
 */
package com.miviza.code.ui.fragments.verification

import android.util.Log

import com.miviza.code.data.Api.ApiHelper
import com.miviza.code.data.Api.WebService
import com.miviza.code.data.modal.Status
import com.miviza.code.data.modal.authenticate.AuthRequest

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Asks the server to send a verification code to the phone number in the request.
 */
object VerifyPhoneNumberRepository {

    private val mService: WebService = ApiHelper.getService()

    fun getAuthCode(
        successHandler: (Status) -> Unit,
        failureHandler: (String?) -> Unit,
        request: AuthRequest
    ) {
        mService.getAuthCode(request).enqueue(object : Callback<Status> {
            override fun onResponse(call: Call<Status>?, response: Response<Status>?) {
                response?.body()?.let { successHandler(it) }
                response?.errorBody()?.let {
                    if (response.code() == 500) {
                        failureHandler("Oops! looks like we are having internal problems. Please try again later.")
                    } else
                        failureHandler(ApiHelper.handleApiError(it))
                }
            }

            // Network or conversion failures get the same fixed message as a 500; a null throwable
            // calls no handler.
            override fun onFailure(call: Call<Status>?, t: Throwable?) {
                t?.let {
                    Log.e("getAuthCode failure::", it.message ?: "")
                    failureHandler("Oops! looks like we are having internal problems. Please try again later.")
                }
            }
        })
    }
}
