/*
 * Wraps two asynchronous Retrofit calls on one shared WebService: one verifies an auth code and
 * one creates a session from an auth token. Each reports its outcome only through the success and
 * failure lambdas the caller passes in. A response body goes to the success handler. An error body
 * goes to the failure handler, with a fixed internal-problem message for HTTP 500 and otherwise
 * the text from ApiHelper.handleApiError. Transport failures log the throwable and send that same
 * fixed message. The session call also sets Constants.IS_CREATE_SESSION_ALREADY_HIT to false on
 * every error and failure path, and leaves it untouched on success.
 */
package com.miviza.code.ui.fragments.get_my_key

import android.util.Log

import com.miviza.code.data.Api.ApiHelper
import com.miviza.code.data.Api.WebService
import com.miviza.code.data.modal.authenticate.VerifyAuthCodeRequest
import com.miviza.code.data.modal.authenticate.VerifyCodeResponse
import com.miviza.code.data.modal.create_session.CreateSessionResponse
import com.miviza.code.help.utils.Constants

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object GetMyKeyRepository {

    /**
     * Created when the object is first accessed, then reused by both calls.
     */
    private val mService: WebService = ApiHelper.getService()

    fun verifyCode(
        successHandler: (VerifyCodeResponse) -> Unit,
        failureHandler: (String) -> Unit,
        request: VerifyAuthCodeRequest
    ) {
        mService.verifyAuthCode(request)
            .enqueue(object : Callback<VerifyCodeResponse> {
                override fun onResponse(
                    call: Call<VerifyCodeResponse>?,
                    response: retrofit2.Response<VerifyCodeResponse>?
                ) {
                    // Body and error body are checked separately; Retrofit fills at most one of
                    // them per response, so at most one handler runs. Retrofit delivers these
                    // callbacks on the Android main thread.
                    response?.body()?.let { successHandler(it) }
                    response?.errorBody()?.let {
                        // A 500 gets the fixed message without reading the error body; any other
                        // error code, e.g. 401, is turned into text by ApiHelper.handleApiError.
                        if (response.code() == 500) {
                            failureHandler("Oops! looks like we are having internal problems. Please try again later.")
                        } else
                            failureHandler(ApiHelper.handleApiError(it))
                    }
                }

                override fun onFailure(call: Call<VerifyCodeResponse>?, t: Throwable?) {

                    // A null throwable reports nothing to the caller.
                    t?.let {
                        Log.e("verify code failure::", it.message ?: "" + "")
                        failureHandler("Oops! looks like we are having internal problems. Please try again later.")
                    }
                }

            })
    }

    fun createSession(
        successHandler: (CreateSessionResponse) -> Unit,
        failureHandler: (String) -> Unit,
        authToken: String?
    ) {
        mService.createSession(authToken)
            .enqueue(object : Callback<CreateSessionResponse> {
                override fun onResponse(
                    call: Call<CreateSessionResponse>?,
                    response: Response<CreateSessionResponse>?
                ) {
                    response?.body()?.let { successHandler(it) }
                    response?.errorBody()?.let {
                        // Reset before the handler is called, so the flag is already false when
                        // the failure handler runs.
                        Constants.IS_CREATE_SESSION_ALREADY_HIT = false
                        if (response.code() == 500) {
                            failureHandler("Oops! looks like we are having internal problems. Please try again later.")
                        } else
                            failureHandler(ApiHelper.handleApiError(it))
                    }
                }

                override fun onFailure(call: Call<CreateSessionResponse>?, t: Throwable?) {
                    t?.let {
                        // Same reset as the error-body path, so both kinds of failure leave the
                        // flag false.
                        Constants.IS_CREATE_SESSION_ALREADY_HIT = false
                        Log.e("CreateSession failure::", it.message ?: "" + "")
                        failureHandler("Oops! looks like we are having internal problems. Please try again later.")
                    }
                }

            })

    }

}
