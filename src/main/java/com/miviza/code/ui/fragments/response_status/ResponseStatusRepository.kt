/*
 * Wraps two authenticated calls to the web service, starting a session and checking out, and sends
 * each one asynchronously with Retrofit's enqueue. Each call reports back through at most one of
 * two caller lambdas: the parsed body on success, or a message plus a status code on failure. An
 * HTTP 500 and any transport failure both give the app's internal-error string, while other error
 * codes use the message from ApiHelper.handleApiError. The activity is used only to read that
 * string resource.
 */
package com.miviza.code.ui.fragments.response_status

import android.app.Activity
import android.util.Log

import com.miviza.code.R
import com.miviza.code.data.Api.ApiHelper
import com.miviza.code.data.Api.WebService
import com.miviza.code.data.modal.Status
import com.miviza.code.data.modal.create_session.CreateSessionResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object ResponseStatusRepository {

    /**
     * Fetched once, when the object is first accessed, and shared by both calls.
     */
    private val mService: WebService = ApiHelper.getService()

    /**
     * The token is passed straight to the service even when it is null.
     */
    fun createSession(
        successHandler: (CreateSessionResponse) -> Unit,
        failureHandler: (String, Int) -> Unit,
        activity: Activity,
        authToken: String?
    ) {

        mService.createSession(
            authToken
        ).enqueue(object : Callback<CreateSessionResponse> {
            override fun onResponse(
                call: Call<CreateSessionResponse>?,
                response: Response<CreateSessionResponse>?
            ) {

                // Retrofit fills body only for successful responses and errorBody only for
                // unsuccessful ones, so normally only one of these two branches runs; a null
                // response runs neither.
                if (response?.body() != null) {
                    successHandler.invoke(response.body()!!)
                }
                if (response != null && response.errorBody() != null) {

                    // For example, a 500 shows the fixed internal-error text, whereas a 401 passes
                    // the server's error body through ApiHelper.handleApiError and reports code
                    // 401.
                    if (response.code() == 500) {
                        failureHandler.invoke(
                            activity.resources.getString(R.string.internal_error),
                            response.code()
                        )
                    } else {
                        failureHandler.invoke(
                            ApiHelper.handleApiError(response.errorBody()!!),
                            response.code()
                        )
                    }
                }
            }

            // Network and conversion errors arrive here and are reported with code 0, since there
            // is no HTTP status. A null throwable triggers neither handler.
            override fun onFailure(call: Call<CreateSessionResponse>?, t: Throwable?) {
                if (t != null) {
                    Log.e("CreateSession failure::", t.message ?: "" + "")
                    failureHandler.invoke(
                        activity.resources.getString(R.string.internal_error),
                        0
                    )
                }
            }
        })
    }

    /**
     * Follows the same flow as createSession, but the token must be non-null and success yields a
     * Status.
     */
    fun checkOut(
        successHandler: (Status) -> Unit,
        failureHandler: (String, Int) -> Unit,
        authToken: String,
        activity: Activity
    ) {
        mService.checkOut(
            authToken
        ).enqueue(object : Callback<Status> {
            override fun onResponse(call: Call<Status>?, response: Response<Status>?) {
                if (response?.body() != null) {
                    successHandler.invoke(response.body()!!)
                }
                if (response != null && response.errorBody() != null) {
                    if (response.code() == 500) {
                        failureHandler.invoke(
                            activity.resources.getString(R.string.internal_error),
                            response.code()
                        )
                    } else {
                        failureHandler.invoke(
                            ApiHelper.handleApiError(response.errorBody()!!),
                            response.code()
                        )
                    }
                }
            }

            override fun onFailure(call: Call<Status>?, t: Throwable?) {
                if (t != null) {
                    Log.e("checkOut failure::", t.message ?: "" + "")
                    failureHandler.invoke(
                        activity.resources.getString(R.string.internal_error),
                        0
                    )
                }
            }
        })
    }
}
