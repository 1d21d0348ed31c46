/*
 * Authenticates the guest against the session endpoint and keeps the session and token in memory
 * and in saved values. Initialization, key fetching and scanning then go to one of two lock
 * modules, chosen by the booking's vendor title. authenticate, initialize, getKey and
 * startScanning each replace mCallBack, so results from either module's listener reach the
 * callback passed most recently. Both listeners feed keysFetched and scanEnded, which turn module
 * results into OpenKeyCallBack calls. init must run first, because saved-value access and the
 * module managers use mApplication.
 */
package com.miviza.sdk

import android.app.Application

import com.miviza.okmobilekeysdk.callbackmodule.OKMobileKeyCallBack
import com.miviza.okmobilekeysdk.ok_manager.OKMobileKeyManager
import com.miviza.okmobilekeysdk.utility.Utilities
import com.miviza.okmodule.callback.OKModuleCallBack
import com.miviza.okmodule.ok_manager.OKModuleManager
import com.miviza.sdk.api.response.session.SessionResponse
import com.miviza.sdk.interfaces.OpenKeyCallBack
import com.miviza.sdk.singleton.GetGson

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Header

/**
 * Reads the guest's session and hands the key work to the lock module of the booking's lock
 * vendor: "OKC" goes to OKMobileKeyManager, any other vendor to OKModuleManager.
 */
class OpenKeyManager private constructor() {

    /**
     * The token is sent unchanged as the Authorization header, and the relative path is resolved
     * against the base URL chosen in getSession.
     */
    interface SessionService {
        @GET("api/sdk/guest/v2/session")
        fun getSession(@Header("Authorization") token: String): Call<SessionResponse>
    }

    /**
     * Set only by init; reads and writes of saved values dereference it with !!.
     */
    private var mApplication: Application? = null
    private var mUuid: String? = null
    /**
     * mToken and mBooking hold the last successful session; when null, for example in a new
     * process, token() and booking() restore them from saved values.
     */
    private var mToken: String? = null
    private var mBooking: SessionResponse? = null
    /**
     * Chooses the live or dev base URL and is passed to the chosen module's OKInit; only
     * authenticate changes it.
     */
    private var mIsForLive = true
    private var mCallBack: OpenKeyCallBack? = null
    // Set by startScanning; only the first outcome of a scan reaches the app.
    private var mScanPending = false

    fun init(application: Application, uuid: String?) {
        mApplication = application
        mUuid = uuid
    }

    /**
     * A new Retrofit client is built on each call, and the backend.url system property overrides
     * both constants. A null token goes out as an empty header, and enqueue returns at once with
     * the reply arriving on the callback.
     */
    fun getSession(token: String?, callback: Callback<SessionResponse>) {
        val base = System.getProperty("backend.url")
                ?: if (mIsForLive) LIVE_URL else DEV_URL
        Retrofit.Builder().baseUrl(base)
                .addConverterFactory(GsonConverterFactory.create(GetGson.getInstance()))
                .build().create(SessionService::class.java)
                .getSession(token ?: "").enqueue(callback)
    }

    /**
     * 401 (unknown token) and 404 (stay ended) reach sessionFailure with the status code. The reply goes to
     * the callback that asked last.
     */
    fun authenticate(token: String?, callBack: OpenKeyCallBack, env: Boolean) {
        // Set before the request so getSession picks the base URL that matches env.
        mIsForLive = env
        mCallBack = callBack
        getSession(token, object : Callback<SessionResponse> {
            override fun onResponse(call: Call<SessionResponse>, response: Response<SessionResponse>) {
                val body = response.body()
                // Only a 2xx reply with a parsed body counts as a session, and it is also saved so
                // booking() and token() can restore it later.
                if (response.isSuccessful && body != null) {
                    mToken = token
                    mBooking = body
                    Utilities.saveValue("sdk_token", token ?: "", mApplication!!)
                    Utilities.saveValue("session", GetGson.getInstance().toJson(body), mApplication!!)
                    mCallBack?.sessionResponse(body)
                } else {
                    // A non-2xx reply or an empty body reports the text from
                    // Utilities.handleApiError with the HTTP status as a string, for example
                    // "401".
                    mCallBack?.sessionFailure(Utilities.handleApiError(response.errorBody(), mApplication!!),
                            response.code().toString())
                }
            }

            override fun onFailure(call: Call<SessionResponse>, t: Throwable) {
                // A network or conversion failure has no HTTP status, so "0" is reported.
                mCallBack?.sessionFailure(t.message, "0")
            }
        })
    }

    /**
     * Starts the lock module of the booking's vendor. "403": the main guest has no key yet.
     */
    fun initialize(callBack: OpenKeyCallBack) {
        mCallBack = callBack
        // booking() may restore the session from its saved JSON when none is in memory.
        val data = booking()?.data
        if (data == null) {
            callBack.initializationFailure("Session not found")
            return
        }
        // A missing status counts as 0, so null or 2 gives "403" while 3 or above goes on.
        if ((data.mobileKeyStatusId ?: 0) < 3) {
            callBack.initializationFailure("403")
            return
        }
        // The listener is registered before OKInit so the module's initialization result reaches
        // this manager.
        if (isOKC()) {
            OKMobileKeyManager.getInstance(mApplication).registerOKMobileKeyModuleCallback(okcCallBack)
            OKMobileKeyManager.getInstance(mApplication).OKInit(mIsForLive)
        } else {
            OKModuleManager.getInstance(mApplication).registerOKModuleCallback(okModuleCallBack)
            OKModuleManager.getInstance(mApplication).OKInit(mIsForLive)
        }
    }

    fun getKey(callBack: OpenKeyCallBack) {
        mCallBack = callBack
        // The key list and availability arrive later through the module listener and keysFetched.
        if (isOKC()) OKMobileKeyManager.getInstance(mApplication).fetchKeys(token())
        else OKModuleManager.getInstance(mApplication).fetchKeys(token())
    }

    fun startScanning(callBack: OpenKeyCallBack, roomTitle: String?) {
        mCallBack = callBack
        // Armed before the scan starts so the first scanEnded passes through.
        mScanPending = true
        if (isOKC()) OKMobileKeyManager.getInstance(mApplication).scanDevices(roomTitle)
        else OKModuleManager.getInstance(mApplication).scanDevices(roomTitle)
    }

    /**
     * An absent or empty saved session leaves mBooking null, and every vendor check then falls to
     * OKModuleManager.
     */
    private fun booking(): SessionResponse? {
        if (mBooking == null) {
            val saved = Utilities.getValue("session", "", mApplication!!)
            if (!saved.isNullOrEmpty()) mBooking = GetGson.getInstance().fromJson(saved, SessionResponse::class.java)
        }
        return mBooking
    }

    /**
     * Falls back from the in-memory token to the saved one, then to an empty string.
     */
    private fun token() = mToken ?: Utilities.getValue("sdk_token", "", mApplication!!) ?: ""

    /**
     * The comparison ignores case, so "okc" matches; a null anywhere along the chain compares
     * unequal and selects OKModuleManager.
     */
    private fun isOKC() =
            booking()?.data?.hotel?.lockVendorModel?.lockVendor?.title?.uppercase() == "OKC"

    /**
     * The raw list goes out first, then availability. A failure message is passed through, and
     * otherwise the text depends on the list: for example, an empty list with no failure gives
     * false with "Key not found".
     */
    private fun keysFetched(rooms: ArrayList<String>?, failure: String?) {
        mCallBack?.getOKCandOkModuleMobileKeysResponse(rooms)
        val haveKey = !rooms.isNullOrEmpty()
        mCallBack?.isKeyAvailable(haveKey, failure ?: if (haveKey) "Key available" else "Key not found")
        // An OKC key screen waits for the session that holds the key: read it again.
        if (haveKey && isOKC()) mCallBack?.let { authenticate(token(), it, mIsForLive) }
    }

    /**
     * Clears the flag on the first outcome, so later ones, such as a scanResult after
     * openDoorSuccess, are dropped until startScanning runs again.
     */
    private fun scanEnded(isOpened: Boolean, message: String?) {
        if (mScanPending) {
            mScanPending = false
            mCallBack?.stopScan(isOpened, message)
        }
    }

    private val okcCallBack = object : OKMobileKeyCallBack {
        override fun initializationSuccess() { mCallBack?.initializationSuccess() }
        override fun fetchKeySuccess(roomList: ArrayList<String?>?) {
            // Null room names are removed before the list is passed on.
            keysFetched(roomList?.filterNotNull()?.let { ArrayList(it) }, null)
        }
        override fun fetchKeyFailure(message: String) { keysFetched(null, message) }
        override fun openDoorSuccess(message: String) { scanEnded(true, message) }
        override fun openDoorFailure(message: String) { scanEnded(false, message) }
        override fun scanResult(message: String) { scanEnded(false, message) }
    }

    private val okModuleCallBack = object : OKModuleCallBack {
        override fun initializationSuccess() { mCallBack?.initializationSuccess() }
        // This module gives no reason, so the app receives an empty description.
        override fun initializationFailure() { mCallBack?.initializationFailure("") }
        override fun fetchKeySuccess(roomList: ArrayList<String>?) { keysFetched(roomList, null) }
        override fun fetchKeyFailure(message: String) { keysFetched(null, message) }
        override fun openDoorSuccess(message: String?) { scanEnded(true, message) }
        override fun openDoorFailure(message: String?) { scanEnded(false, message) }
        override fun scanResult(message: String) { scanEnded(false, message) }
    }

    companion object {
        private const val LIVE_URL = "https://live.sdk-vendor.example/"
        private const val DEV_URL = "https://dev.sdk-vendor.example/"
        /**
         * Created eagerly with the class, so every getInstance call returns this one object.
         */
        private val instance = OpenKeyManager()

        @JvmStatic
        fun getInstance(): OpenKeyManager = instance
    }
}
