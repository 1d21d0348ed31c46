/*
 * Shows full-screen zoomable images in a RecyclerView, taken from one of two lists chosen by
 * adapterType: 1 uses hotel layouts with a caption, and 2 uses hotel images without one.
 * getItemCount and onBindViewHolder branch on the same type, so the count matches the list that
 * binding reads, and any other type gives an empty list. Images load with Glide through Utilities,
 * and tapping a layout image toggles its caption.
 */
package com.miviza.code.adapter

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.github.chrisbanes.photoview.PhotoView
import com.miviza.code.R
import com.miviza.code.data.modal.hotel_detail.HotelLayout
import com.miviza.code.data.modal.search_hotel.HotelImagesItem
import com.miviza.code.help.utils.Utilities

// adapterType 1 shows hotel layouts, 2 shows hotel images
class FullScreenMapImageAdapter(private var context: Context?, private var adapterType: Int?, private var mHotelLayoutList: ArrayList<HotelLayout>?, private var mHotelImagesList: ArrayList<HotelImagesItem>?): RecyclerView.Adapter<FullScreenMapImageAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.item_full_screen_image, parent, false)
        return MyViewHolder(view)
    }

    /**
     * A null entry is skipped, so the recycled holder keeps whatever it showed before.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        when (adapterType) {
            1 -> mHotelLayoutList?.get(position)?.let {
                holder.bindLayout(
                    it
                )
            }
            2 -> mHotelImagesList?.get(position)?.let {
                holder.bindImages(
                    it
                )
            }
        }
    }

    override fun getItemCount(): Int {
        return when (adapterType) {
            1 -> {
                // A null list counts as zero items.
                mHotelLayoutList?.size?:0
            }
            2 -> {
                mHotelImagesList?.size?:0
            }
            else -> 0
        }
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        /**
         * Keeps the caption view found during binding so onClick can toggle it; it stays null
         * until a bind runs.
         */
        var description: TextView? = null

        fun bindLayout(hotelLayout: HotelLayout?) {

            description = itemView.findViewById<TextView>(R.id.txtDescription)
            description?.text = hotelLayout?.description
            // Set to visible on each bind because a recycled holder may have had its caption
            // hidden by an earlier tap.
            description?.visibility = View.VISIBLE
            Utilities.setImageByGlide(
                context as Activity?,
                hotelLayout?.fullImageUrl,
                itemView.findViewById<PhotoView>(R.id.imgZoomableImage)
            )
            // Only layout images get this click listener, so captions can be toggled only in type
            // 1.
            itemView.findViewById<PhotoView>(R.id.imgZoomableImage)?.setOnClickListener(this)
        }

        fun bindImages(hotelImages: HotelImagesItem?) {
            description = itemView.findViewById<TextView>(R.id.txtDescription)
            // Images have no caption, so the text view is hidden.
            description?.visibility = View.GONE
            Utilities.setImageByGlide(context as Activity?,
                hotelImages?.fullImageUrl,
                itemView.findViewById<PhotoView>(R.id.imgZoomableImage)
            )

        }

        override fun onClick(v: View?) {
            when (v?.id) {
                R.id.imgZoomableImage -> {
                    Log.e("item","clicked")
                    // Hides a visible caption and otherwise shows it, so each tap flips the state;
                    // after bindLayout the first tap hides the caption and a second tap shows it
                    // again.
                    if (description != null && description?.visibility == View.VISIBLE) {
                        description?.visibility = View.GONE
                    } else {
                        description?.visibility = View.VISIBLE
                    }
                }
            }
        }
    }
}
