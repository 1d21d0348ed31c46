package com.miviza.code.data

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Both start with no value, so observers receive nothing until something is posted.
 */
open class MyViewModel : ViewModel() {
    @JvmField var apiError: MutableLiveData<String> = MutableLiveData()
    @JvmField var isLoading: MutableLiveData<Boolean> = MutableLiveData()

    // Callers use both the property and the call form.
    fun getApiError() = apiError
    fun isLoading() = isLoading
}
