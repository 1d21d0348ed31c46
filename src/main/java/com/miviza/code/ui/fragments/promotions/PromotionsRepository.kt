/*
 * Performs the promotions HTTP call through a Retrofit WebService and turns the outcome into two
 * callbacks. A body goes to successHandler, and an error body goes to failureHandler with a
 * message and the HTTP code. A network failure reports the internal error string with code 0. The
 * Activity is used only to read string resources.
 */
package com.miviza.code.ui.fragments.promotions

import android.app.Activity
import android.util.Log
import com.miviza.code.R
import com.miviza.code.data.Api.ApiHelper
import com.miviza.code.data.Api.WebService
import com.miviza.code.data.modal.promotion.PromotionResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object PromotionsRepository {

    /**
     * The service is fetched once, when the object is first used, and every call shares it.
     */
    private val mService: WebService = ApiHelper.getService()

    /**
     * This method is used to call the api for get Promotions details
     *
     */

    fun getPromotion(

        successHandler: (PromotionResponse) -> Unit,
        failureHandler: (String?, Int?) -> Unit,
        activity: Activity,
        authToken: String?,
        countryId: Int?,
        hotelId: Int?,
        page: Int
    ) {

        // enqueue runs the request asynchronously; Retrofit on Android delivers these callbacks on
        // the main thread, where the model sets LiveData values directly.
        mService.getPromotions(authToken, countryId, hotelId, page).enqueue(object : Callback<PromotionResponse> {
            override fun onResponse(call: Call<PromotionResponse>?, response: Response<PromotionResponse>?) {

                response?.body()?.let { successHandler(it) }

                if (response?.errorBody() != null) {

                    // A 500 reports the app's own internal error text without parsing the body;
                    // other codes are parsed by ApiHelper.handleApiError.
                    if (response.code() == 500) {
                        failureHandler(activity.resources.getString(R.string.internal_error), response.code())

                    } else {
                        val error = ApiHelper.handleApiError(response.errorBody()!!)
                        failureHandler(error, response.code())
                    }
                }
            }

            override fun onFailure(call: Call<PromotionResponse>?, t: Throwable?) {
                t?.let {
                    Log.e("CreateSession failure::", (it.message ?: "") + "")
                    // Code 0 marks a failure with no HTTP response, so the model passes the
                    // message on rather than the code.
                    failureHandler(activity.resources.getString(R.string.internal_error), 0)
                }
            }

        })


    }

}
