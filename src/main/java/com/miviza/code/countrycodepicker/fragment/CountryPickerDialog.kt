package com.miviza.code.countrycodepicker.fragment

import android.app.Dialog
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.miviza.code.R
import com.miviza.code.countrycodepicker.adapter.CountriesAdapter
import com.miviza.code.countrycodepicker.data.Country
import com.miviza.code.countrycodepicker.listeners.CountryCallBack

import java.util.ArrayList
import java.util.Comparator
import java.util.Locale

/**
 * Country picker dialog fragment based on the Material Design guidelines
 * It uses a bottom sheet dialog fragment for opening
 */
class CountryPickerDialog : BottomSheetDialogFragment(), CountryCallBack, Comparator<Country> {

    private var callBack: CountryCallBack? = null
    private var allCountriesList: ArrayList<Country>? = null
    private var selectedCountriesList: ArrayList<Country>? = null
    private var countryAdapter: CountriesAdapter? = null
    private var mBehavior: BottomSheetBehavior<*>? = null

    /**
     * Callback for creating the dialog
     *
     * @param savedInstanceState saved fragment instance
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        val contentView = View.inflate(context, R.layout.dialog_country_picker, null)

        val isISO = arguments?.getBoolean("is_iso", false)
        // Must run before the adapter is built because it fills selectedCountriesList; if loading
        // fails that list stays null, the adapter stays null and the list shows nothing.
        getAllCountries()
        countryAdapter = context?.let { context ->
            selectedCountriesList?.let { selectedCountriesList ->
                CountriesAdapter(
                    context,
                    this,
                    selectedCountriesList,
                    isISO ?: false
                )
            }
        }
        val layoutManager = LinearLayoutManager(context)
        contentView.findViewById<RecyclerView?>(R.id.recyclerCountries)?.layoutManager = layoutManager
        contentView.findViewById<RecyclerView?>(R.id.recyclerCountries)?.adapter = countryAdapter
        dialog.setContentView(contentView)
        // The parent is the bottom sheet container only after setContentView, so this must follow
        // it.
        mBehavior = BottomSheetBehavior.from(contentView.parent as View)
        searchBarHandling(dialog)
        return dialog
    }

    /**
     * Callback for it is visibility
     */
    override fun onStart() {
        super.onStart()
        // Let the bottom sheet take the full height
        dialog?.let {
            val bottomSheet: View = it.findViewById(R.id.design_bottom_sheet)
            bottomSheet.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        // Expanded after the height is set so the sheet opens at full height.
        mBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * Search bar text view handling
     *
     * @param dialog : Bottom sheet dialog
     */
    private fun searchBarHandling(dialog: BottomSheetDialog) {
        dialog.findViewById<EditText?>(R.id.edtCountrySearch)?.addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable) {
                search(s.toString())
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })
    }

    /**
     * This method handles the searching functionality
     *
     * @param text : search text
     */
    private fun search(text: String) {
        // Filters in place the same list the adapter holds, so notifyDataSetChanged shows the
        // result. Empty text matches every named country.
        selectedCountriesList?.clear()
        // Assumes the full list was loaded in onCreateDialog.
        for (country in allCountriesList!!) {
            if (country.name?.lowercase(Locale.ENGLISH)?.contains(text.lowercase()) == true) {
                Log.e("countrey", country.toString() + "")
                Log.e("size before", "${selectedCountriesList?.size}" + "")
                selectedCountriesList?.add(country)
                Log.e("size after", "${selectedCountriesList?.size}" + "")
            }
        }
        countryAdapter?.notifyDataSetChanged()
    }

    /**
     * Callback function when a country is selected
     *
     * @param country : Selected Country object
     */
    override fun onCountrySelected(country: Country?) {
        // callBack is set through setListener. A picker recreated after rotation or a process
        // restore has none, so its selection only closes it.
        callBack?.onCountrySelected(country)
        dismiss()
    }

    /**
     * method for filling the country list
     */
    private fun getAllCountries(): List<Country>? {
        // Loads only once per fragment; later calls return null.
        if (allCountriesList == null) {
            try {
                allCountriesList = ArrayList()
                // Each entry is split on commas and needs at least three fields. A short entry, an
                // unknown code or a missing flag asset throws. The catch leaves allCountriesList
                // partly filled and selectedCountriesList null.
                val countrycodes: Array<String> = resources.getStringArray(R.array.CountryCodes)
                for (country in countrycodes) {
                    val c = country.split(",")

                    val countryName: String =
                        this.getCountryName(c[1].trim())
                    val dialCode: String =
                        c[0].trim()
                    val cId: String = c[2].trim()

                    val shortIso: String = c[1].trim()
                    val iSO: String = getCountryISOCode(shortIso)

                    // Flag assets are named after the two-letter code
                    val flagName = "flags/flag_${shortIso.lowercase()}.png"
                    // With no context the stream is null and the flag is null. The stream is closed
                    // once decoded.
                    val flagInputStream = context?.assets?.open(flagName)
                    val flag = flagInputStream?.use { BitmapFactory.decodeStream(it) }
                    // Arguments are positional, so Country.name gets the locale display name and
                    // countryCode gets the first field.
                    val countryDet =
                        Country(
                            countryName,
                            dialCode,
                            iSO,
                            cId,
                            flag
                        )
                    allCountriesList!!.add(countryDet)
                }
                allCountriesList!!.sortWith(this)
                // A separate copy, so search can clear it without losing the full list.
                selectedCountriesList = ArrayList()
                selectedCountriesList!!.addAll(allCountriesList!!)
                return allCountriesList
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return null
    }

    /**
     * Method for fetching the display name of the country for a two-letter ISO value
     *
     * @param iso : String Country ISO
     * @return Country display name
     */
    private fun getCountryName(iso: String): String {
        // Display name in the default locale, e.g. "DE" gives "Germany" in an English locale. An
        // unknown code comes back as the code itself.
        val loc = Locale("", iso)
        val countryName = loc.displayCountry
        return countryName.trim { it <= ' ' }
    }


    /**
     * Method for fetching the three-letter ISO code for a two-letter ISO value
     *
     * @param iso : String Country ISO
     * @return Country ISO3 code
     */
    private fun getCountryISOCode(iso: String): String {
        val loc = Locale("", iso)
        // For example "DE" gives "DEU". Throws MissingResourceException when there is no
        // three-letter code.
        return loc.isO3Country.trim { it <= ' ' }
    }


    /**
     * Method for returning country on selection
     *
     * @param callBack : Instance of the class implementing the interface
     */
    fun setListener(callBack: CountryCallBack?) {
        if (callBack != null) {
            this.callBack = callBack
            // The first call from CountryPicker comes before onCreateDialog, so mBehavior is null
            // and nothing is hidden.
            mBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        }
    }

    override fun compare(lhs: Country?, rhs: Country?): Int {
        // Case-sensitive by name. Both names must be non-null, and those from getCountryName
        // never are.
        return lhs?.name?.compareTo(rhs?.name!!)!!
    }

}
