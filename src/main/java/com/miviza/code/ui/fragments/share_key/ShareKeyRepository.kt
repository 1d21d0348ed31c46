/*
 * Wraps three share guest endpoints of the shared web service, which fetch the guest list, remove
 * a guest and add one. Each method enqueues its Retrofit call and sends the outcome to the
 * caller's two handlers in the same way. A parsed body goes to the success handler. An error body
 * goes to the failure handler with a message and the HTTP code. A transport failure goes to the
 * failure handler with code 0. The activity is needed only to read the internal error string
 * resource.
 */
package com.miviza.code.ui.fragments.share_key

import android.app.Activity
import android.util.Log
import com.miviza.code.R
import com.miviza.code.data.Api.ApiHelper
import com.miviza.code.data.Api.WebService
import com.miviza.code.data.modal.Status
import com.miviza.code.data.modal.share_guest.AddGuestRequest
import com.miviza.code.data.modal.share_guest.RemoveGuestRequest
import com.miviza.code.data.modal.share_guest.ShareGuest
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object ShareKeyRepository {
    /**
     * All three methods share one service instance from ApiHelper for the life of this object.
     */
    private val mService: WebService = ApiHelper.getService()

    // Get guest list
    fun getShareGuestList(
        successHandler: (ShareGuest) -> Unit,
        failureHandler: (String, Int) -> Unit,
        activity: Activity, authToken : String?
    ) {

        // enqueue returns at once, and the callbacks below run later, on the main thread by
        // default on Android, which lets callers set LiveData values directly.
        mService.getShareGuestList(authToken).enqueue(object : Callback<ShareGuest?> {
            override fun onResponse(
                call: Call<ShareGuest?>?,
                response: Response<ShareGuest?>?
            ) {
                // Retrofit fills body only for 2xx responses and errorBody only for other
                // responses, so at most one of these two branches runs. A response with neither
                // calls no handler.
                response?.body()?.let {
                    successHandler(it)
                }
                if (response != null && response.errorBody() != null)
                    // For code 500 the server's error body is not parsed, and the local internal
                    // error text is sent with 500. Any other error code, such as 401, uses the
                    // message that ApiHelper.handleApiError reads from the body.
                    if (response.code() == 500) {
                        failureHandler(activity.resources.getString(R.string.internal_error), response.code())
                    } else {
                        val message = ApiHelper.handleApiError(response.errorBody())
                        failureHandler(message, response.code())
                    }
            }

            override fun onFailure(call: Call<ShareGuest?>?, t: Throwable?) {
                // A null throwable calls no handler. Otherwise the message is logged, with an
                // empty string in place of a null message, and code 0 signals that no HTTP status
                // was received.
                t?.let {
                    Log.e("ShareGuest failure::", "${it.message ?: ""}" + "")
                    failureHandler(activity.resources.getString(R.string.internal_error), 0)
                }
            }
        })
    }
    fun removeShareGuest(
        successHandler: (Status) -> Unit,
        failureHandler: (String, Int) -> Unit,
        activity: Activity, authToken : String?, removeGuestRequest: RemoveGuestRequest?
    ) {

        // Uses the same result mapping as the guest list call, with a Status result in place of
        // the list.
        mService.removeShareGuest(authToken, removeGuestRequest)
            .enqueue(object : Callback<Status?> {
            override fun onResponse(
                call: Call<Status?>?,
                response: Response<Status?>?
            ) {
                response?.body()?.let {
                    successHandler(it)
                }
                if (response != null && response.errorBody() != null)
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
                    failureHandler(activity.resources.getString(R.string.internal_error), 0)
                }
            }
        })
    }

    fun addShareGuest(
        successHandler: (Status) -> Unit,
        failureHandler: (String, Int) -> Unit,
        activity: Activity, authToken : String?, addGuestRequest: AddGuestRequest?
    ) {
        // Uses the same result mapping again, and only the log tag in onFailure differs.
        mService.addShareGuest(authToken, addGuestRequest).enqueue(object : Callback<Status?> {
            override fun onResponse(
                call: Call<Status?>?,
                response: Response<Status?>?
            ) {
                response?.body()?.let {
                    successHandler(it)
                }
                if (response != null && response.errorBody() != null)
                    if (response.code() == 500) {
                        failureHandler(activity.resources.getString(R.string.internal_error), response.code())
                    } else {
                        val message = ApiHelper.handleApiError(response.errorBody())
                        failureHandler(message, response.code())
                    }
            }

            override fun onFailure(call: Call<Status?>?, t: Throwable?) {
                t?.let {
                    Log.e("addGuest failure::", "${it.message ?: ""}" + "")
                    failureHandler(activity.resources.getString(R.string.internal_error), 0)
                }
            }
        })
    }

}
