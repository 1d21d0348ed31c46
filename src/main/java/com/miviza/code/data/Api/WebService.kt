/*
 * Declares the Retrofit endpoints of the guest API. Each method returns a Call that does nothing
 * until the caller executes or enqueues it. Hotel search, hotel detail, code verification, version
 * check and code requests go without an Authorization header. Promotions, session, sharing, name
 * update and checkout requests pass the caller's token in that header. Replies are parsed into the
 * modal classes, and most write requests answer with a Status.
 */
package com.miviza.code.data.Api

import com.miviza.code.data.modal.ExpireFeedbackRequest
import com.miviza.code.data.modal.Status
import com.miviza.code.data.modal.authenticate.AuthRequest
import com.miviza.code.data.modal.authenticate.VerifyAuthCodeRequest
import com.miviza.code.data.modal.authenticate.VerifyCodeResponse
import com.miviza.code.data.modal.create_session.CreateSessionResponse
import com.miviza.code.data.modal.hotel_detail.HotelDetailResponse
import com.miviza.code.data.modal.promotion.PromotionResponse
import com.miviza.code.data.modal.search_hotel.SearchHotelResponse
import com.miviza.code.data.modal.share_guest.AddGuestRequest
import com.miviza.code.data.modal.share_guest.RemoveGuestRequest
import com.miviza.code.data.modal.share_guest.ShareGuest
import com.miviza.code.data.modal.update_name.UpdateNameRequest

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Mention API methods of your web service
 */
interface WebService {
    /**
     * The id fills the country path segment. A null city or state is left out of the query string,
     * while page is non-null and always sent.
     */
    @GET("guest/v5/countries/{country_id}/hotels?")
    fun getHotelList(
            @Path("country_id") id: Int?,
            @Query("city") city: String?,
            @Query("state") state: String?,
            @Query("page") page: Int
    ):
            Call<SearchHotelResponse>

    /**
     * Both ids fill path segments of the hotel URL, and no auth header is sent.
     */
    @GET("guest/v5/countries/{country_id}/hotels/{hotel_id}")
    fun getHotelDetail(@Path("country_id") id: Int?,
                       @Path("hotel_id") hotel_id: Int?):
            Call<HotelDetailResponse>


    /**
     * The verification request is serialized as the body.
     */
    @POST("guest/v5/guests/verify")
    fun verifyAuthCode(@Body verifyAuthCodeRequest: VerifyAuthCodeRequest): Call<VerifyCodeResponse>

    /**
     * Takes no arguments because the platform is fixed in the path.
     */
    @GET("guest/v5/guests/version/android")
    fun checkVersion(): Call<Status>

    @POST("guest/v5/guests/code")
    fun getAuthCode(@Body authRequest: AuthRequest): Call<Status>

    /**
     * The token is sent in the header exactly as given, with nothing added here. A null page drops
     * the page query parameter.
     */
    @GET("guest/v5/countries/{country_id}/hotels/{hotel_id}/hotel_promotions")
    fun getPromotions(@Header("Authorization") authToken: String?,
                      @Path("country_id") id: Int?,
                      @Path("hotel_id") hotel_id: Int?,
                      @Query("page") page: Int?): Call<PromotionResponse>

    @GET("guest/v5/guests/session")
    fun createSession(@Header("Authorization") authToken: String?): Call<CreateSessionResponse>

    @POST("guest/v5/guests/share")
    fun addShareGuest(@Header("Authorization") authToken: String?, @Body addGuestRequest: AddGuestRequest?): Call<Status>

    @POST("guest/v5/guests/sharefeedback")
    fun shareFeedback(@Header("Authorization") authToken: String?, @Body expireFeedbackRequest: ExpireFeedbackRequest?): Call<Status>


    @GET("guest/v5/guests/listGuest")
    fun getShareGuestList(@Header("Authorization") authToken: String?): Call<ShareGuest>

    /**
     * The guest id picks the target in the path, and the new name travels in the body.
     */
    @PUT("guest/v5/guests/{guest_id}")
    fun updateGuestName(@Header("Authorization") authToken: String?,
                        @Path("guest_id") guest_id: Int?,
                        @Body updateNameRequest: UpdateNameRequest?): Call<Status>

    /**
     * Shares the checkout path with checkOut, but this call carries a RemoveGuestRequest body and
     * a nullable token.
     */
    @POST("guest/v5/guests/checkout")
    fun removeShareGuest(@Header("Authorization") authToken: String?, @Body removeGuestRequest: RemoveGuestRequest?): Call<Status>

    /**
     * Posts to checkout with a non-null token and no body.
     */
    @POST("guest/v5/guests/checkout")
    fun checkOut(@Header("Authorization") authToken: String): Call<Status>

}
