package com.miviza.code.data

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Both start with no value, so observers receive nothing until something is posted.
 */
open class MyViewModel : ViewModel() {
    var apiError: MutableLiveData<String> = MutableLiveData()
    var isLoading: MutableLiveData<Boolean> = MutableLiveData()
}
