/*
 * Retrofit callback for the version check that passes a Status to the success handler or an error
 * message to the failure handler.
 */
package com.miviza.code.ui.activities.dashbaord

import android.app.Activity

import com.miviza.code.R
import com.miviza.code.data.Api.ApiHelper
import com.miviza.code.data.modal.Status

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CheckVersionCallback(
    private val successHandler: ((Status) -> Unit),
    private val failureHandler: ((String?) -> Unit),
    private val activity: Activity?
) : Callback<Status> {

    override fun onResponse(call: Call<Status>?, response: Response<Status>?) {
        // A successful response carries a body and a failed one an error body, so only one of the
        // two branches acts.
        response?.body()?.let(successHandler)
        response?.let {
            if (it.errorBody() != null) {
                // A 500 gets the app's internal_error text, which is null when no activity was
                // given. Other codes get what ApiHelper.handleApiError reads from the error body.
                if (response.code() == 500)
                    failureHandler(activity?.resources?.getString(R.string.internal_error))
                else {
                    failureHandler(ApiHelper.handleApiError(it.errorBody()))
                }
            }
        }
    }

    override fun onFailure(call: Call<Status>?, t: Throwable?) {
        t?.let { failureHandler(it.message ?: "") }
    }
}
