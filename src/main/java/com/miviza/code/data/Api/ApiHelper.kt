package com.miviza.code.data.Api

import com.google.gson.Gson
import com.miviza.code.BuildConfig
import com.miviza.code.data.modal.Status
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the one WebService. The base URL is the system property "backend.url" when set (runs on
 * this machine), else BuildConfig.BASE_URL; the paths in WebService need it to end with "/".
 */
object ApiHelper {

    private var mService: WebService? = null

    fun getService(): WebService {
        mService?.let { return it }
        val baseUrl = System.getProperty("backend.url") ?: (BuildConfig.BASE_URL + "/")
        val service = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(WebService::class.java)
        mService = service
        return service
    }

    /**
     * Reads the error body in the Status shape ({success, data{code, message}}) and returns its
     * message, or the generic internal-error text when there is none.
     */
    fun handleApiError(body: ResponseBody?): String {
        val message = try {
            Gson().fromJson(body?.string(), Status::class.java)?.data?.message
        } catch (e: Exception) {
            null
        }
        return message ?: "Oops! looks like we are having internal problems. Please try again later."
    }
}
