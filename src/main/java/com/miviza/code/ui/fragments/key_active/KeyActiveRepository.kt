/*
 * Sends the create-session request asynchronously through Retrofit and reports the outcome through
 * two callbacks. A response body goes to successHandler. An error body or a transport failure sets
 * Constants.IS_CREATE_SESSION_ALREADY_HIT to false and calls failureHandler with a message and a
 * status code. The activity is used only to look up the error string.
 */
package com.miviza.code.ui.fragments.key_active

import android.app.Activity
import android.util.Log

import com.miviza.code.R
import com.miviza.code.data.Api.ApiHelper
import com.miviza.code.data.Api.WebService
import com.miviza.code.data.modal.create_session.CreateSessionResponse
import com.miviza.code.help.utils.Constants

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object KeyActiveRepository {
    /**
     * The service is fetched once, when the object is first used, and every call shares it.
     */
    private val mService: WebService = ApiHelper.getService()

    fun createSession(
        successHandler: (CreateSessionResponse) -> Unit, failureHandler: (String?, Int?) -> Unit, activity: Activity,
        authToken: String?
    ) {
        mService.createSession(authToken).enqueue(object : Callback<CreateSessionResponse> {
            override fun onResponse(call: Call<CreateSessionResponse>?, response: Response<CreateSessionResponse>?) {
                // Body and error body are checked separately. Retrofit gives a body only for a
                // successful response and an error body only otherwise. A successful response with
                // a null body therefore calls neither handler.
                response?.body()?.let {
                    successHandler(it)
                }
                response?.errorBody()?.let {
                    Constants.IS_CREATE_SESSION_ALREADY_HIT = false
                    // A 500 reports the generic internal_error string. Other codes, such as 404,
                    // pass the text from ApiHelper.handleApiError along with that code.
                    if (response.code() == 500) {
                        failureHandler(activity.resources.getString(R.string.internal_error), response.code())
                    } else {
                        failureHandler(ApiHelper.handleApiError(it), response.code())
                    }
                }
            }

            override fun onFailure(call: Call<CreateSessionResponse>?, t: Throwable?) {

                // A null throwable results in no callback.
                t?.let {
                    Constants.IS_CREATE_SESSION_ALREADY_HIT = false
                    Log.e("CreateSession failure::", "${t.message ?: ""}" + "")
                    // Status 0 marks a failure that had no HTTP response.
                    failureHandler(activity.resources.getString(R.string.internal_error), 0)
                }
            }
        })
    }
}
