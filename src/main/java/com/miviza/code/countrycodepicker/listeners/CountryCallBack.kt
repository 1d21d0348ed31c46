package com.miviza.code.countrycodepicker.listeners

import com.miviza.code.countrycodepicker.data.Country

/**
 * action perform on item select
 */
interface CountryCallBack {
    /**
     * Select Country
     * @param country selected country
     */
    fun onCountrySelected(country: Country?)
}
