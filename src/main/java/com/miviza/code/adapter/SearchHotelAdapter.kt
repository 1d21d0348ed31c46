/*
 * Shows hotel search results as rows with the hotel's name, its city and state, its first image
 * and a horizontal strip of amenity icons, and filters the rows by hotel name. FilterData's
 * performFiltering builds a result list from fullList, and publishResults swaps that list into
 * searchHotelList and redraws every row. Tapping a row first checks the network, then adds
 * HotelDetailFragment with that row's hotel id on top of the activity's container, with a
 * back-stack entry. The tap path casts context to AppCompatActivity, so opening the details
 * depends on the adapter having been built with such an activity.
 */
package com.miviza.code.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.miviza.code.R
import com.miviza.code.data.modal.search_hotel.Amenity
import com.miviza.code.data.modal.search_hotel.HotelListData
import com.miviza.code.help.Dialogs
import com.miviza.code.help.RoundCornersImageView
import com.miviza.code.help.utils.Utilities
import com.miviza.code.ui.fragments.hotel_detail.HotelDetailFragment

/**
 * Shows searchHotelList, which the filter replaces; fullList keeps the list given at construction
 * so every search starts from the full set.
 */
class SearchHotelAdapter(val context: Context?, private var searchHotelList: ArrayList<HotelListData>?) : RecyclerView.Adapter<SearchHotelAdapter.MyViewHolder>(), Filterable {
    /**
     * Set once in init and only read afterwards, so filtering never shrinks the set that later
     * queries search.
     */
    private var fullList: List<HotelListData>? = null
    /**
     * The same FilterData instance is returned by every getFilter call.
     */
    private val filterData = FilterData()

    init {
        fullList = searchHotelList
    }

    override fun getFilter(): Filter {
        return filterData
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.items_search_hotel, parent, false)
        return MyViewHolder(view)
    }

    override fun getItemCount(): Int {
        // A null list shows zero rows rather than failing.
        return searchHotelList?.size ?: 0
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        searchHotelList?.let {
            val data = it[position]
            if (data != null)
                holder.bind(data)
        }
    }

    /**
     * Each holder creates its amenity list and icon adapter once, then refills them on every bind,
     * so recycled rows reuse them.
     */
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private var hotelId: Int = 0
        private var countryId: Int = 0
        private val mAmentiesList = ArrayList<Amenity?>()
        private var amentiesIconAdapter: AmentiesIconAdapter? = null

        init {
            val layoutManager = LinearLayoutManager(this@SearchHotelAdapter.context, LinearLayoutManager.HORIZONTAL, false)
            itemView.findViewById<RecyclerView>(R.id.recyclerAmenties).layoutManager = layoutManager
            amentiesIconAdapter = AmentiesIconAdapter(context, mAmentiesList)
            itemView.findViewById<RecyclerView>(R.id.recyclerAmenties)?.adapter = amentiesIconAdapter
        }

        fun bind(hotelData: HotelListData) {
            // Clearing first stops a recycled row from keeping the previous hotel's icons: a row
            // that showed 3 amenities and is rebound to a hotel with 2 ends up with 2, not 5.
            mAmentiesList.clear()
            // Without an amenity list the range is 0..0, so a single null entry is added
            for (i in 0..(hotelData.amenities?.size?.minus(1) ?: 0)) {
                mAmentiesList.add(hotelData.amenities?.get(i))
            }
            // The nested adapter shares mAmentiesList by reference, so it must be told the
            // contents changed.
            amentiesIconAdapter?.notifyDataSetChanged()
            // A missing id is stored as 0; onClick later sends hotelId to the detail screen.
            hotelId = hotelData.id ?: 0
            countryId = hotelData.countryId ?: 0
            itemView.findViewById<AppCompatTextView>(R.id.txtHotelName)?.text = hotelData.name
            // For city "Pune" and state "MH" this shows "Pune, MH"; a null or empty state shows
            // the city alone.
            if ((hotelData.state?.length ?: 0) > 0)
                itemView.findViewById<TextView>(R.id.txtHotelAddress)?.text = "${hotelData.city}, ${hotelData.state}"
            else
                itemView.findViewById<TextView>(R.id.txtHotelAddress)?.text = hotelData.city
            // Only the first image is used; with no images an empty string is loaded instead, and
            // the placeholder is set on the request.
            val imageUrl = if (hotelData.hotelImages?.isNotEmpty() == true)
                hotelData.hotelImages!![0].fullImageUrl.toString()
            else
                ""
            context?.let {
                Glide.with(it)
                        .load(imageUrl)
                        .apply(RequestOptions().placeholder(ContextCompat.getDrawable(it, R.drawable.ic_placeholder)))
                        .into(itemView.findViewById<RoundCornersImageView>(R.id.imgHotelImage))
            }
            // The holder itself handles the click and matches on the view id in onClick.
            itemView.findViewById<ConstraintLayout>(R.id.constraintRoot)?.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            when (v?.id) {
                R.id.constraintRoot -> {

                    // Offline, an error dialog is shown and the method returns before any
                    // navigation.
                    if (!Utilities.isOnline(context)) {
                        Dialogs.showDialogForError(context as Activity?, true, context?.resources?.getString(R.string.alert), context?.resources?.getString(R.string.no_internet), context?.resources?.getString(R.string.ok), "", false, true, null)
                        return
                    }

                    val activity = context as AppCompatActivity
                    Utilities.hideKeyboard(activity)

                    val fragment = HotelDetailFragment()
                    Log.e("hotel_details_key", "hotel_detailss")
                    val bundle = Bundle()
                    bundle.putInt("hotel_id", hotelId)
                    fragment.arguments = bundle
                    // add keeps the current screen underneath, addToBackStack lets Back remove the
                    // detail screen, and commitAllowingStateLoss commits even after the activity's
                    // state has been saved.
                    activity.supportFragmentManager
                            .beginTransaction()
                            .setCustomAnimations(R.anim.anim_in, R.anim.anim_out, R.anim.anim_in_reverse, R.anim.anim_out_reverse)
                            .add(R.id.container, fragment)
                            .addToBackStack(null)
                            .commitAllowingStateLoss()
                }
            }
        }
    }


    /**
     * Per Android's Filter, performFiltering runs off the main thread and publishResults runs on
     * it.
     */
    private inner class FilterData : Filter() {
        override fun performFiltering(constraint: CharSequence): Filter.FilterResults {
            var charString = constraint.toString()
            charString = charString.lowercase()
            val results: Filter.FilterResults = Filter.FilterResults()
            // A blank or whitespace-only query, such as "  ", returns the whole fullList.
            if (charString.trim { it <= ' ' }.isEmpty()) {
                results.values = fullList
                results.count = fullList?.size ?: 0
            } else {
                val filteredList = ArrayList<HotelListData>()
                for (i in fullList!!.indices) {
                    // Both sides are lowercased, so the query "Inn" matches "Grand INN Hotel"; a
                    // null name becomes "" and therefore never matches a non-blank query.
                    if ((fullList?.get(i)?.name?.lowercase() ?: "").lowercase().contains(charString)) {
                        fullList?.get(i)?.let { filteredList.add(it) }
                    }
                }
                results.values = filteredList
                results.count = filteredList.size

            }
            return results
        }

        override fun publishResults(constraint: CharSequence, results: Filter.FilterResults) {
            // Only the displayed list is replaced; fullList stays untouched.
            searchHotelList = results.values as ArrayList<HotelListData>
            notifyDataSetChanged()
        }
    }

}
