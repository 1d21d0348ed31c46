/*
 * Sends expiry feedback to the server through the Retrofit WebService, asynchronously, and passes
 * the outcome to the caller's handlers. A response body goes to the success handler. An error body
 * becomes a message for the failure handler, and a transport failure becomes the generic
 * internal-error string with code 0.
 */
package com.miviza.code.ui.fragments.expired

import android.app.Activity
import android.util.Log

import com.miviza.code.R
import com.miviza.code.data.Api.ApiHelper
import com.miviza.code.data.Api.WebService
import com.miviza.code.data.modal.ExpireFeedbackRequest
import com.miviza.code.data.modal.Status

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object ExpireRepository {

    /**
     * Created once, when the object is first used, and shared by every call.
     */
    private val mService: WebService = ApiHelper.getService()

    fun shareFeedback(successHandler: (data: Status) -> Unit,
                      failureHandler: (error: String?, resCode: Int?) -> Unit,
                      activity: Activity, authToken: String?, expireFeedbackRequest: ExpireFeedbackRequest?) {
        val call = mService.shareFeedback(authToken, expireFeedbackRequest)

        call.enqueue(object : Callback<Status> {
            // On Android, Retrofit runs this callback on the main thread, which is why callers can
            // assign LiveData values directly.
            override fun onResponse(call: Call<Status>, response: Response<Status>?) {
                // The body check and the error-body check below are independent; a successful
                // response whose body is null reaches neither handler.
                response?.body()?.let {
                    successHandler.invoke(it)
                }

                response?.let {
                    if (it.errorBody() != null) {
                        // For a 500 response the server's body is ignored and the localized
                        // internal-error text is sent instead, with code 500.
                        if (it.code() == 500) {
                            failureHandler.invoke(activity.resources.getString(R.string.internal_error), it.code())
                        } else {
                            val errorString = ApiHelper.handleApiError(it.errorBody()!!)
                            failureHandler.invoke(errorString, it.code())
                        }
                    }
                }
            }

            override fun onFailure(call: Call<Status>, t: Throwable?) {
                // The failure handler is called only when a throwable is present.
                t?.let {
                    Log.e("shareFeedback failure::", (it.message ?: "") + "")

                    failureHandler.invoke(activity.resources.getString(R.string.internal_error), 0)
                }
            }
        })
    }
}
