/*
 * Sends the hotel detail and hotel list requests through a shared WebService and turns each
 * asynchronous Retrofit result into a call to one of two callbacks. A response with a body goes to
 * successHandler. A response with an error body goes to failureHandler, carrying a fixed message
 * for status 500 and otherwise a message that ApiHelper builds from the error body. A transport
 * failure is logged and reported with the fixed message. The list request reads its messages from
 * the given activity's string resources, while the detail request uses literal text.
 */
package com.miviza.code.ui.fragments.hotel_detail

import android.app.Activity
import android.util.Log
import com.miviza.code.R
import com.miviza.code.data.Api.ApiHelper
import com.miviza.code.data.Api.WebService
import com.miviza.code.data.modal.hotel_detail.HotelDetailResponse
import com.miviza.code.data.modal.search_hotel.SearchHotelResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object HotelDetailRepository {

    /**
     * This service is created once, when the object is first used, and both requests share it.
     */
    private val mService: WebService = ApiHelper.getService()

    fun getHotelDetail(
        successHandler: (response: HotelDetailResponse) -> Unit,
        failureHandler: (msg: String) -> Unit,
        countryId: Int,
        hotelId: Int
    ) {
        val call: Call<HotelDetailResponse> =
            mService.getHotelDetail(countryId, hotelId)
        // enqueue returns at once; Retrofit runs the callback later, on Android's main thread by
        // default, so the handlers can set LiveData values directly.
        call.enqueue(object : Callback<HotelDetailResponse> {
            override fun onResponse(
                call: Call<HotelDetailResponse>?,
                response: Response<HotelDetailResponse>?
            ) {
                if (response != null) {
                    response.body()?.let {
                        successHandler.invoke(it);
                    }

                }

                // This check is separate from the body check, so a response with neither a body
                // nor an error body calls no handler.
                if (response != null && response.errorBody() != null){
                    if (response.code() == 500)
                        failureHandler.invoke("Oops! looks like we are having internal problems. Please try again later.")
                    else
                        failureHandler.invoke(ApiHelper.handleApiError(response?.errorBody()!!))
                }

            }

            override fun onFailure(call: Call<HotelDetailResponse>?, t: Throwable?) {
                t?.let {
                    Log.e("HotelDetail failure::", it.message ?: "" + "")
                    failureHandler.invoke("Oops! looks like we are having internal problems. Please try again later.")
                }

            }
        })
    }

    fun getHotelList(
        successHandler: (response: SearchHotelResponse) -> Unit,
        failureHandler: (msg: String?) -> Unit,
        activity: Activity,
        countryId: Int,
        city: String,
        state: String,
        pageNo: Int
    ) {
        val call: Call<SearchHotelResponse> =
            mService.getHotelList(countryId, city, state, pageNo)
        // The activity is captured so that its resources can supply the error text when the
        // callback runs.
        call.enqueue(object : Callback<SearchHotelResponse> {
            override fun onResponse(call: Call<SearchHotelResponse>?, response: Response<SearchHotelResponse>?) {
                if (response != null) {
                    response.body()?.let {
                        successHandler.invoke(it);
                    }

                }

                if (response != null && response.errorBody() != null){
                    if (response.code() == 500)
                        failureHandler.invoke(activity.resources?.getString(R.string.internal_error))
                    else
                        failureHandler.invoke(ApiHelper.handleApiError(response.errorBody()))
                }

            }

            override fun onFailure(call: Call<SearchHotelResponse>?, t: Throwable?) {
                t?.let {
                    Log.e("hotel List Api Failure:", it.message ?: "" + "")
                    failureHandler.invoke(activity.resources.getString(R.string.internal_error))
                }

            }
        })
    }

}
