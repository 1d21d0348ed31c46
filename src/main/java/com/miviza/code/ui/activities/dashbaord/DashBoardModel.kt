/*
 * View model that starts the booking-session, create-session and version-check calls and publishes
 * each outcome in its own result and error LiveData. For session and create-session errors, a 401
 * or 404 is published as the code in text and any other error as its message.
 */
package com.miviza.code.ui.activities.dashbaord

import android.app.Activity

import androidx.lifecycle.MutableLiveData

import com.miviza.code.data.MyViewModel
import com.miviza.code.data.modal.Status
import com.miviza.code.data.modal.create_session.CreateSessionResponse
import com.miviza.code.help.utils.Constants
import com.miviza.code.ui.fragments.key_active.KeyActiveRepository
import com.miviza.sdk.api.response.session.SessionResponse

class DashBoardModel : MyViewModel() {

    fun getBooking(activity: Activity?, sdkToken: String?) {
        // For example, a 404 posts "404". A 500 posts the internal_error text, and a network
        // failure arrives with code 0 and posts its message.
        DashBoardRepository.getBooking({ sessionResponse.value = it }, { err, code ->
            if (code != null && (code == 401 || code == 404))
                sessionApiError.value = code.toString()
            else sessionApiError.value = err
        }, activity, sdkToken)
    }

    var sessionApiError = MutableLiveData<String>()
    var versionApiError = MutableLiveData<String>()
    var updateVersionResponse = MutableLiveData<Status>()
    var sessionResponse = MutableLiveData<SessionResponse>()
    var createSessionResponse = MutableLiveData<CreateSessionResponse>()
    var createSessionApiError = MutableLiveData<String>()

    fun createSession(activity: Activity?, authToken: String?) {
        // The guard is a global flag, so only the first call after LauncherActivity clears it
        // sends a request.
        if (Constants.IS_CREATE_SESSION_ALREADY_HIT)
            return
        Constants.IS_CREATE_SESSION_ALREADY_HIT = true
        if (activity != null) {
            KeyActiveRepository.createSession({ createSessionResponse.value = it }, { err, code ->
                if (code != null && (code == 401 || code == 404))
                    createSessionApiError.value = code.toString()
                else createSessionApiError.value = err
            }, activity, authToken)
        }

    }

    fun checkVersion(activity: Activity?) {
        // With no activity, nothing is sent and no LiveData changes.
        activity?.let {
            DashBoardRepository.checkVersion(
                { updateVersionResponse.value = it },
                { s -> versionApiError.value = s },
                activity
            )
        }
    }
}
