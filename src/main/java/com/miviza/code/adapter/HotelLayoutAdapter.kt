/*
 * Shows hotel layout images in a RecyclerView, one image per row, and opens a full-screen viewer
 * when an image is tapped. Binding loads the row's image through Utilities.setImageByGlide. A tap
 * hides the keyboard and adds FullScreenImageFragment over R.id.container, passing the tapped
 * position and the whole list. The tap path casts the context to AppCompatActivity, so the adapter
 * must be built with one.
 */
package com.miviza.code.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.miviza.code.R
import com.miviza.code.data.modal.hotel_detail.HotelLayout
import com.miviza.code.help.utils.Utilities
import com.miviza.code.ui.fragments.hotel_detail.FullScreenImageFragment

class HotelLayoutAdapter : RecyclerView.Adapter<HotelLayoutAdapter.MyViewHolder>
{

    private var context: Context? = null
    /**
     * A null list is shown as zero rows by getItemCount.
     */
    private var mHotelLayoutList : ArrayList<HotelLayout>? = null

    constructor(context: Context?, mHotelLayoutList: ArrayList<HotelLayout>?) {
        this.context = context
        this.mHotelLayoutList = mHotelLayoutList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder
    {
        var itemView = LayoutInflater.from(context).inflate(R.layout.item_property_map, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int)
    {
        // The is-check is also false for a null entry, so such a row is not bound and keeps
        // whatever its views already showed.
        if (mHotelLayoutList?.get(position) is HotelLayout){
            mHotelLayoutList?.get(position)?.let {
                holder.bind(it)
            }
        }
    }

    override fun getItemCount(): Int
    {
        return mHotelLayoutList?.size ?: 0
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    {
        private var url: String? = null
        fun bind(propertyMap: HotelLayout?) {

            Utilities.setImageByGlide (context as Activity?,
                propertyMap?.fullImageUrl, itemView.findViewById(R.id.imgCardImage))

            // Each bind replaces the previous listener, and the position is read only when the
            // image is tapped, so a recycled row opens its current item.
            itemView.findViewById<AppCompatImageView>(R.id.imgCardImage)?.setOnClickListener (object : View.OnClickListener
            {
                override fun onClick(v: View?)
                {
                    imageClickHandler()

                }
            })

        }

        internal fun imageClickHandler()
        {

            Utilities.hideKeyboard(context as AppCompatActivity)

            var frag = FullScreenImageFragment()
            var args = Bundle()
            args.putInt("img_adapter_type", 1)
            // adapterPosition is read at tap time and is NO_POSITION (-1) if the item has left the
            // adapter.
            args.putInt("is_map_img_pos", adapterPosition)
            args.putParcelableArrayList("is_map_img_list", mHotelLayoutList)

            // add keeps the current screen beneath the viewer. The back-stack entry lets Back
            // remove it, and commitAllowingStateLoss commits even after the activity has saved its
            // state, where commit would throw.
            frag.arguments = args
            (context as AppCompatActivity).supportFragmentManager.beginTransaction().add(
                R.id.container, frag).addToBackStack(frag::class.java.simpleName).commitAllowingStateLoss()

        }

    }

}
