/*
 * A RecyclerView adapter over a list of Country objects. Each row is inflated from item_country,
 * and bind fills the flag, name and code views and installs the tap callback. The list is only
 * read here.
 */
package com.miviza.code.countrycodepicker.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.miviza.code.R
import com.miviza.code.countrycodepicker.data.Country
import com.miviza.code.countrycodepicker.listeners.CountryCallBack

/**
 * Rows of flag, name and "+code" (the ISO code instead when isISO); a tap selects the country.
 */
class CountriesAdapter(
    private val context: Context,
    private val callBack: CountryCallBack,
    private val countries: ArrayList<Country>,
    private val isISO: Boolean
) : RecyclerView.Adapter<CountriesAdapter.CountryViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself; passing the parent still
        // gives the row proper layout params.
        val view = LayoutInflater.from(context).inflate(R.layout.item_country, parent, false)
        return CountryViewHolder(view)
    }

    override fun getItemCount(): Int = countries.size

    override fun onBindViewHolder(holder: CountryViewHolder, position: Int) {
        holder.bind(countries[position])
    }

    /**
     * It is inner so that bind can read the adapter's isISO and callBack.
     */
    inner class CountryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imgFlag: ImageView = itemView.findViewById(R.id.imgCountryFlag)
        private val txtName: TextView = itemView.findViewById(R.id.txtCountryName)
        private val txtCode: TextView = itemView.findViewById(R.id.txtCountryDialCode)

        fun bind(country: Country) {
            imgFlag.setImageBitmap(country.flag)
            txtName.text = country.name
            // For a country code of 44 the row shows "+44"; when isISO is set it shows countryISO
            // instead.
            txtCode.text = if (isISO) country.countryISO else "+${country.countryCode}"
            // The listener is set again on every bind, so a recycled row selects the country it
            // currently shows rather than an earlier one.
            itemView.setOnClickListener { callBack.onCountrySelected(country) }
        }
    }
}
