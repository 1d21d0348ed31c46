package com.miviza.code.countrycodepicker.data

import android.graphics.Bitmap

/**
 * Data class for country
 *
 * @param name country name
 * @param countryCode country code
 * @param countryISO country ISO
 * @param flag country flag
 */
data class Country(
    val name: String?,
    val countryCode: String?,
    val countryISO: String?,
    val countryId: String?,
    val flag: Bitmap?
)
