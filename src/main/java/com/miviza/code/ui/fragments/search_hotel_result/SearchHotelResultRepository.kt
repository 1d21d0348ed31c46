/*
 * Fetches one page of hotel search results through the shared Retrofit service and reports the
 * outcome through callbacks. getHotelList queues an asynchronous call. Retrofit later runs
 * onResponse or onFailure, which pass the parsed body to successHandler or an error string to
 * failureHandler. The activity is used only to look up the localized error text.
 */
package com.miviza.code.ui.fragments.search_hotel_result

import android.app.Activity
import android.util.Log
import com.miviza.code.R
import com.miviza.code.data.Api.ApiHelper
import com.miviza.code.data.Api.WebService
import com.miviza.code.data.modal.search_hotel.SearchHotelResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object SearchHotelResultRepository {

    /**
     * Built once, on first use of the object, and shared by every call.
     */
    private val mService: WebService = ApiHelper.getService()

    fun getHotelList(
        successHandler: (SearchHotelResponse) -> Unit,
        failureHandler: (String?) -> Unit,
        activity: Activity,
        countryId: Int,
        city: String,
        state: String,
        pageNo: Int
    ) {
        mService.getHotelList(
            countryId,
            city,
            state,
            pageNo
        )
            .enqueue(object : Callback<SearchHotelResponse> {
                override fun onResponse(
                    call: Call<SearchHotelResponse>?,
                    response: Response<SearchHotelResponse>?
                ) {
                    response?.body()?.let {
                        successHandler(it)
                    }
                    // Retrofit leaves body() null on error, so exactly one handler runs. A
                    // successful reply with an empty body takes the failure path too. A null
                    // response calls neither.
                    if (response != null && response.body() == null) {
                        // Status 500 gets a fixed localized message, and its error body is never
                        // parsed.
                        if (response.code() == 500)
                            failureHandler(activity.resources?.getString(R.string.internal_error))
                        else {
                            // For other error codes, the message comes from whatever ApiHelper
                            // extracts from the error body.
                            val errorLog = ApiHelper.handleApiError(response.errorBody())
                            failureHandler(errorLog)
                        }
                    }
                }

                override fun onFailure(call: Call<SearchHotelResponse>?, t: Throwable?) {
                    // If the throwable is null, neither handler runs, so the caller gets no
                    // callback.
                    if (t != null) {
                        Log.e(
                            "hotel List Api Failure:",
                            "${t.message ?: ""}"
                        )
                        failureHandler(activity.resources.getString(R.string.internal_error))
                    }
                }
            })
    }
}
