package com.miviza.okmobilekeysdk.utility

import android.app.Application
import android.content.Context

import com.google.gson.Gson
import com.miviza.okmodule.data.model.Status

import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Settings of the lock modules (base_url, tokens, cached key responses) and their Retrofit.
 */
object Utilities {
    private const val PREFS = "ok_sdk"

    fun getValue(key: String, defaultValue: String, application: Application): String? =
        application.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, defaultValue)

    fun saveValue(key: String, value: String, application: Application) {
        application.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }

    fun saveValue(key: String, value: Int, application: Application) {
        application.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(key, value).apply()
    }

    /**
     * Base URL: the one OKInit saved, or the backend.url setting's sdk path when that is set.
     */
    fun getRetrofit(application: Application): Retrofit {
        val baseUrl = System.getProperty("backend.url")?.let { it + "api/sdk/guest/v2/" }
            ?: getValue("base_url", "", application)
        return Retrofit.Builder().baseUrl(baseUrl ?: "")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * The message of an error body in the {success, data{code, message}} shape.
     */
    fun handleApiError(body: ResponseBody?, application: Application): String {
        return try {
            Gson().fromJson(body?.string(), Status::class.java)?.data?.message ?: "Something went wrong"
        } catch (e: Exception) {
            "Something went wrong"
        }
    }
}
