/*
 * Callback for the SDK session request that passes a SessionResponse to the success handler, or an
 * error message with the HTTP status code to the failure handler. DashBoardModel uses that code to
 * single out 401 and 404.
 */
package com.miviza.code.ui.activities.dashbaord

import android.app.Activity

import com.miviza.code.R
import com.miviza.code.data.Api.ApiHelper
import com.miviza.sdk.api.response.session.SessionResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetBookingCallback(
    private val successHandler: ((SessionResponse) -> Unit),
    private val failureHandler: ((String?, Int?) -> Unit),
    private val activity: Activity?
) : Callback<SessionResponse> {

    override fun onResponse(call: Call<SessionResponse>?, response: Response<SessionResponse>?) {
        response?.body()?.let(successHandler)
        response?.let {
            if (it.errorBody() != null) {
                if (it.code() == 500)
                    failureHandler(activity?.resources?.getString(R.string.internal_error), it.code())
                else {
                    failureHandler(ApiHelper.handleApiError(it.errorBody()), it.code())
                }
            }
        }
    }

    override fun onFailure(call: Call<SessionResponse>?, t: Throwable?) {
        // A transport failure has no HTTP status, so code 0 is passed, which never matches 401 or
        // 404.
        t?.let { failureHandler(it.message ?: "", 0) }
    }
}
