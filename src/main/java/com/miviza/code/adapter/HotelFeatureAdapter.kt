/*
 * Renders a hotel detail screen as one RecyclerView built from a mixed list of items.
 * getItemViewType maps each item's runtime class to a numeric code, onCreateViewHolder inflates
 * the matching layout and holder, and onBindViewHolder casts the holder back and fills it.
 * Restaurant, announcement, header and social rows are filled one item per row. Amenity and
 * HotelLayout rows instead feed shared lists behind a nested grid and a nested horizontal list,
 * each hosted in the first holder of its kind to be bound. Those nested adapters, lists and cached
 * holders live in fields, so they persist across binds for the adapter's lifetime.
 */
package com.miviza.code.adapter

import android.app.Activity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miviza.code.R
import com.miviza.code.callbacks.DiningAmentyClickListener
import com.miviza.code.data.modal.hotel_detail.HotelAnnouncementsItem
import com.miviza.code.data.modal.hotel_detail.HotelLayout
import com.miviza.code.data.modal.hotel_detail.HotelRestaurantsItem
import com.miviza.code.data.modal.hotel_detail.HotelSocial
import com.miviza.code.data.modal.search_hotel.Amenity
import com.miviza.code.help.CirclePagerIndicatorDecoration
import com.miviza.code.help.singleton.GetBooking
import com.miviza.code.help.utils.Utilities
import com.miviza.code.ui.fragments.hotel_detail.view_holders.AnnouncementsViewHolder
import com.miviza.code.ui.fragments.hotel_detail.view_holders.DinningViewHolder
import com.miviza.code.ui.fragments.hotel_detail.view_holders.HeaderViewHolder
import com.miviza.code.ui.fragments.hotel_detail.view_holders.HighlightViewHolder
import com.miviza.code.ui.fragments.hotel_detail.view_holders.PropertyMapViewHolder
import com.miviza.code.ui.fragments.hotel_detail.view_holders.SocialMediaViewHolder

/**
 * A null item list makes the adapter report no rows. The context is also used for the nested
 * layout managers, the page indicator and the social holder. diningClickListener is shared by the
 * dining rows and the nested highlights adapter.
 */
class HotelFeatureAdapter(private var context: Activity, private var mItemList: ArrayList<Any>?, private var diningClickListener: DiningAmentyClickListener?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Null until the first highlight bind creates it, and reused afterwards. Its null check
     * decides whether to attach a grid or only notify.
     */
    private var mHighlightsAdapter: HighlightsAdapter? = null
    private var mHotelLayoutAdapter: HotelLayoutAdapter? = null
    /**
     * Collects the Amenity items from every bound highlight row. It is handed to the nested
     * adapter when that adapter is created, and each later addition is followed by
     * notifyDataSetChanged.
     */
    private var highlightList: ArrayList<Amenity>? = ArrayList()
    private var hotelLayoutList: ArrayList<HotelLayout>? = ArrayList()
    /**
     * Only the first highlight holder bound is kept. Every later highlight bind configures this
     * holder rather than the one passed in, and propertyMapViewHolder below works the same way.
     */
    private var highlightViewHolder: HighlightViewHolder? = null
    private var propertyMapViewHolder:PropertyMapViewHolder? = null

    /**
     * These view-type codes are returned by getItemViewType and matched in both create and bind.
     * They must stay distinct and non-zero, because 0 is the code that unrecognised items receive.
     */
    private val highLights: Int? = 1
    private val dinnings: Int? = 2
    private val announcements: Int? = 3
    private val propertyMap: Int? = 5
    private val header: Int? = 4
    private val socialMedia: Int? = 6

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var holder: RecyclerView.ViewHolder? = null
        val inflater = LayoutInflater.from(parent.context)

        // Each code maps to exactly one layout and holder class. A code matching no branch leaves
        // holder null.
        when {
            highLights == viewType -> {
                val view: View = inflater.inflate(R.layout.item_highlight_recyler, parent, false)
                holder = HighlightViewHolder(view)
            }
            dinnings == viewType -> {
                val view: View = inflater.inflate(R.layout.items_resturant_bar, parent, false)
                holder = DinningViewHolder(view)
            }
            propertyMap == viewType -> {
                val view: View = inflater.inflate(R.layout.item_property_map_view, parent, false)
                holder = PropertyMapViewHolder(view)

            }
            announcements == viewType -> {
                val view: View = inflater.inflate(R.layout.items_announcements, parent, false)
                holder = AnnouncementsViewHolder(view)
            }
            header == viewType -> {
                val view: View = inflater.inflate(R.layout.item_hotel_info_header, parent, false)
                holder = HeaderViewHolder(view)
            }
            socialMedia == viewType -> {
                val view: View = inflater.inflate(R.layout.item_social_media, parent, false)
                holder = SocialMediaViewHolder(view,context)
            }
        }
        // The non-null assertion holds only when viewType is one of the six codes above.
        return holder!!
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each branch fetches the item again by position and checks its type, so a row is filled
        // only when its item matches the expected class.
        when(holder.itemViewType) {
            highLights -> {
                if (highlightViewHolder == null) {
                    highlightViewHolder = holder as HighlightViewHolder
                }
                val mAmenty = mItemList?.get(position)
                if (mAmenty is Amenity) {
                    Log.e("FeatureAdapter Amenties","true")
                    // Passes the cached holder. An Amenity at position 5, for example, still ends
                    // up in the grid hosted by the first highlight holder that was bound.
                    configureHighlightViewHolder(highlightViewHolder, position)
                }
            }
            propertyMap -> {
                if (propertyMapViewHolder == null) {
                    propertyMapViewHolder = holder as PropertyMapViewHolder
                }
                val mLayout = mItemList?.get(position)
                if (mLayout is HotelLayout) {
                    Log.e("FeatureAdapter Amenties","true")
                    configurePropertyMapViewHolder(propertyMapViewHolder, position)
                }
            }
            dinnings -> {
                // Dining and announcement rows are filled into the holder passed in, one item per
                // row, with no shared state.
                configureDinningViewHolder(holder as DinningViewHolder, position)
            }
            announcements -> {
                configureAnnouncementViewHolder(holder as AnnouncementsViewHolder, position)
            }
            header -> {
                val viewHolder = holder as HeaderViewHolder
                val mHeader = mItemList?.get(position)
                // A plain String in the list is treated as a section header title.
                if (mHeader is String)
                    viewHolder.bind(mHeader)
            }
            socialMedia -> {
                val viewHolder = holder as SocialMediaViewHolder
                val mSocial = mItemList?.get(position)
                if (mSocial is HotelSocial)
                    viewHolder.bind(mSocial)
            }

        }
    }

    /**
     * Adds this row's Amenity to highlightList, which feeds one nested grid, unless an earlier
     * bind of the row added it. The first call builds a 4-column grid and attaches the adapter.
     * Later calls only notify the existing adapter.
     */
    private fun configureHighlightViewHolder(viewHolder: HighlightViewHolder?, position: Int) {
        val mAmenty = mItemList?.get(position)
        // The === check compares identity, so two distinct Amenity objects with equal contents are
        // both added. Only a re-bind of the same instance is skipped.
        if (mAmenty is Amenity && highlightList?.none { it === mAmenty } == true) {
            highlightList?.add(mAmenty)
        }
        Log.e("adapter highlightList", highlightList?.size.toString() + "")
        // On the first call the current amenity is already in the list before the adapter is
        // built, so no notify is needed then.
        if (mHighlightsAdapter == null) {
            val gridLayoutManager = GridLayoutManager(context, 4)
            viewHolder?.recyclerHighlight?.layoutManager = gridLayoutManager
            mHighlightsAdapter = HighlightsAdapter(context, highlightList,diningClickListener)
            viewHolder?.recyclerHighlight?.adapter = mHighlightsAdapter
        } else {
            mHighlightsAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Same pattern as the highlights: each HotelLayout row is added to hotelLayoutList once, and
     * one horizontal list shows them all.
     */
    private fun configurePropertyMapViewHolder(viewHolder: PropertyMapViewHolder?, position: Int) {
        val mLayout = mItemList?.get(position)
        // The same identity rule applies here: re-binding the same HotelLayout after a scroll does
        // not add it twice.
        if (mLayout is HotelLayout && hotelLayoutList?.none { it === mLayout } == true) {
            hotelLayoutList?.add(mLayout)
        }
        Log.e("adapter hotelLayoutList", hotelLayoutList?.size.toString() + "")
        // The first call attaches the adapter without a page indicator. The indicator logic below
        // runs only on later binds.
        if (mHotelLayoutAdapter == null) {
            val linearLayoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            viewHolder?.recyclerPropertyMap?.layoutManager = linearLayoutManager
            mHotelLayoutAdapter = HotelLayoutAdapter(context, hotelLayoutList)
            viewHolder?.recyclerPropertyMap?.adapter = mHotelLayoutAdapter
        } else {
            // Page indicator is shown only when there is more than one layout
            if (hotelLayoutList?.size == 1) {
                // With exactly one layout, the decoration at index 0 is removed if any decoration
                // is present.
                if (viewHolder?.recyclerPropertyMap?.itemDecorationCount?:0 > 0) {
                    viewHolder?.recyclerPropertyMap?.removeItemDecorationAt(0)
                }
            } else if (hotelLayoutList?.size?:0 > 1) {
                // Worked case: a second layout arrives, the size becomes 2 and the decoration
                // count is 0, so one indicator is added. A third layout then finds a count of 1
                // and adds nothing.
                if (viewHolder?.recyclerPropertyMap?.itemDecorationCount?:0 < 1) {
                    viewHolder?.recyclerPropertyMap?.addItemDecoration(CirclePagerIndicatorDecoration(context))
                }
            }
            // Notifies after the decoration change so the nested list redraws with every collected
            // layout.
            mHotelLayoutAdapter!!.notifyDataSetChanged()
        }
    }

    private fun configureDinningViewHolder(viewHolder: DinningViewHolder?, i: Int) {
        val mResturantBar = mItemList?.get(i)
        if (mResturantBar is HotelRestaurantsItem) {
            viewHolder?.txtResturantBarItemName?.text = mResturantBar.title
            viewHolder?.txtResturantBarItemDesc?.text = mResturantBar.description
            // Book Now is shown only for a non-empty reservation URL. Both null and empty hide it
            // with GONE.
            if (mResturantBar.reservationUrl != null && mResturantBar.reservationUrl?.isNotEmpty() == true) {
                viewHolder?.txtBookNow?.visibility = View.VISIBLE
            } else {
                viewHolder?.txtBookNow?.visibility = View.GONE
            }
            // The listener is set even while the button is hidden. It passes the URL through, with
            // null replaced by an empty string.
            viewHolder?.txtBookNow?.setOnClickListener {
                diningClickListener?.clickAmentiesDining(mResturantBar.reservationUrl?:"")
            }
        }
    }

    private fun configureAnnouncementViewHolder(holder: AnnouncementsViewHolder?, position: Int) {
        val mAnnouncement = mItemList?.get(position)
        if (mAnnouncement is HotelAnnouncementsItem) {
            // The timezone comes from the shared booking singleton, not from the announcement, so
            // every announcement row uses whatever booking that singleton currently holds.
            val mHotelBooking = GetBooking.instance.booking
            val hotelTimeZone = mHotelBooking?.data?.hotel?.timezone

            if (mAnnouncement.start != null) {
                // Passes the raw start string, the pattern MM/dd/yyyy hh:mma and the timezone to
                // Utilities. The let block skips the conversion when no timezone is present.
                val mStart = "Start: ${hotelTimeZone?.let { Utilities.convertStringCountryToStringTime(mAnnouncement.start?:"","MM/dd/yyyy hh:mma", it) }}"
                holder?.txtStratAnnouncement?.visibility = View.VISIBLE
                holder?.txtStratAnnouncement?.text = mStart
            } else {
                holder?.txtStratAnnouncement?.visibility = View.GONE
            }

            // End is handled like start. Each label is hidden with GONE when its value is null, so
            // it takes no space in the row.
            if (mAnnouncement.end != null) {
                val mEnd = "End: ${hotelTimeZone?.let { Utilities.convertStringCountryToStringTime(mAnnouncement.end?:"","MM/dd/yyyy hh:mma", it) }}"
                holder?.txtEndAnnouncement?.visibility = View.VISIBLE
                holder?.txtEndAnnouncement?.text = mEnd
            } else {
                holder?.txtEndAnnouncement?.visibility = View.GONE
            }
            holder?.txtAnnouncementsTitle?.text = mAnnouncement.title
            holder?.txtAnnouncementDesc?.text = mAnnouncement.description
        }
    }

    override fun getItemViewType(position: Int): Int {
        val item = mItemList?.get(position)
        // Classifies each item by its runtime class. The ?: 0 fallbacks never apply because the
        // codes are non-null vals, and an item of any other class returns 0, which
        // onCreateViewHolder has no layout for.
        return when (item) {
            is HotelAnnouncementsItem -> {
                this.announcements ?: 0
            }
            is Amenity -> {
                this.highLights ?: 0
            }
            is HotelLayout -> {
                this.propertyMap ?: 0
            }
            is HotelRestaurantsItem -> {
                this.dinnings ?: 0
            }
            is String -> {
                this.header ?: 0
            }
            is HotelSocial -> {
                this.socialMedia?: 0
            }
            else -> {
                0
            }
        }
    }

    override fun getItemCount(): Int {
        // A null list gives zero rows, so the bind and view-type methods are never called with a
        // position into a missing list.
        return mItemList?.size ?: 0
    }
}
