/*
 * Sends the guest name update through the shared web service and passes the Retrofit result to one
 * of two callbacks: the success handler gets the parsed Status, and the failure handler gets a
 * message and an HTTP code. The activity only supplies the internal error string.
 */
package com.miviza.code.ui.fragments.settings

import android.app.Activity
import android.util.Log
import com.miviza.code.R
import com.miviza.code.data.Api.ApiHelper
import com.miviza.code.data.Api.WebService
import com.miviza.code.data.modal.Status
import com.miviza.code.data.modal.update_name.UpdateNameRequest
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object SettingsRepository {

    private val mService: WebService = ApiHelper.getService()

    fun updateGuestName(
        successHandler: (Status) -> Unit,
        failureHandler: (String, Int) -> Unit,
        activity: Activity, authToken : String?, guestId : Int?, updateNameRequest: UpdateNameRequest?
    ) {

        mService.updateGuestName(authToken, guestId, updateNameRequest)
            .enqueue(object : Callback<Status?> {
                override fun onResponse(
                    call: Call<Status?>?,
                    response: Response<Status?>?
                ) {
                    // Retrofit sets body only on 2xx replies and errorBody only on other replies,
                    // so at most one of these branches runs, and a reply with neither calls no
                    // handler.
                    response?.body()?.let {
                        successHandler(it)
                    }
                    if (response != null && response.errorBody() != null)
                        // Code 500 reports the local internal error text without parsing the body,
                        // while any other error code goes through ApiHelper.handleApiError.
                        if (response.code() == 500) {
                            failureHandler(activity.resources.getString(R.string.internal_error), response.code())
                        } else {
                            val message = ApiHelper.handleApiError(response.errorBody())
                            failureHandler(message, response.code())
                        }
                }

                override fun onFailure(call: Call<Status?>?, t: Throwable?) {
                    t?.let {
                        Log.e("ShareGuest failure::", "${it.message ?: ""}" + "")
                        // Code 0 marks a failure that produced no HTTP status.
                        failureHandler(activity.resources.getString(R.string.internal_error), 0)
                    }
                }
            })
    }
}
