/*
 * Single entry point that opens the country picker bottom sheet and wires up the selection
 * callback.
 */
package com.miviza.code.countrycodepicker

import android.os.Bundle

import androidx.fragment.app.FragmentManager

import com.miviza.code.countrycodepicker.fragment.CountryPickerDialog
import com.miviza.code.countrycodepicker.listeners.CountryCallBack

/**
 * Helper class for this Country picker mini library
 */
object CountryPicker {
    fun show(manager: FragmentManager?, callBack: CountryCallBack?, isISO: Boolean?) {
        try {
            // A null manager or callback throws IllegalArgumentException before any dialog is
            // created.
            requireNotNull(manager, { "No argument can be null" })
            requireNotNull(callBack, { "No argument can be null" })
            CountryPickerDialog().apply {
                val bundle = Bundle()
                bundle.putBoolean("is_iso", isISO ?: false)
                arguments = bundle
                show(manager, javaClass.simpleName)
                // Attached after show is queued; each selection is forwarded to this callback,
                // then the sheet dismisses.
                setListener(callBack)
            }
        } catch (e: Throwable) {
            throw e
        }
    }
}
