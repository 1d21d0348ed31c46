/*
 * Singleton that sends the dashboard requests. The booking session goes through the OpenKeyManager
 * SDK with the given token and the version check goes through WebService, each wrapped in a
 * callback that routes results to the handlers.
 */
package com.miviza.code.ui.activities.dashbaord

import android.app.Activity

import com.miviza.code.data.Api.ApiHelper
import com.miviza.code.data.Api.WebService
import com.miviza.code.data.modal.Status
import com.miviza.sdk.OpenKeyManager
import com.miviza.sdk.api.response.session.SessionResponse

object DashBoardRepository {
    /**
     * Fetched once, when the object is first used, and shared by every checkVersion call.
     */
    private val mService: WebService = ApiHelper.getService()

    fun getBooking(
        successHandler: (SessionResponse) -> Unit,
        failureHandler: (String?, Int?) -> Unit,
        activity: Activity?,
        sdkToken: String?
    ) {

        OpenKeyManager.getInstance()
            .getSession(sdkToken, GetBookingCallback(successHandler, failureHandler, activity))

    }

    fun checkVersion(
        successHandler: (Status) -> Unit,
        failureHandler: (String?) -> Unit,
        activity: Activity?
    ) {
        mService.checkVersion().enqueue(CheckVersionCallback(successHandler, failureHandler, activity))
    }

}
