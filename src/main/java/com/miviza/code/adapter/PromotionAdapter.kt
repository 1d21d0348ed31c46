/*
 * Shows promotions in a paged RecyclerView list, with a loading row at the end while more items
 * are fetched. A null entry in the list marks the loading row: getItemViewType maps it to the
 * loader layout, and onBindViewHolder binds only the data rows. addLoadMore appends that null and
 * removeLoadMore takes it off again. Both change the list in place and notify the matching index,
 * so list indices and adapter positions stay aligned.
 */
package com.miviza.code.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.miviza.code.R
import com.miviza.code.data.modal.promotion.DataItem
import com.miviza.code.help.utils.Utilities

class PromotionAdapter(
    private var mContext: Context,
    private var promotionList: ArrayList<DataItem?>?,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val VIEW_TYPE_DATA = 1
    private val VIEW_LOADER = 2

    /**
     * Any view type other than VIEW_TYPE_DATA inflates the loader layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_DATA) {
            val itemView =
                LayoutInflater.from(mContext).inflate(R.layout.item_promotion, parent, false)
            PromotionViewHolder(itemView)
        } else {
            val itemView =
                LayoutInflater.from(mContext).inflate(R.layout.loader_more_items, parent, false)
            ViewHolderLoader(itemView)
        }
    }

    override fun getItemCount(): Int {
        return promotionList?.size ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PromotionViewHolder) {
            promotionList?.get(position)?.let {
                holder.bindData(it)
            }
        }
    }

    /**
     * A null fails the is-check, so the list [A, B, null] gives the types 1, 1, 2.
     */
    override fun getItemViewType(position: Int): Int {
        return if (promotionList?.get(position) is DataItem) {
            VIEW_TYPE_DATA
        } else {
            VIEW_LOADER
        }
    }

    private inner class PromotionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindData(dataItem: DataItem) {
            itemView.findViewById<TextView>(R.id.txtPromotionTitle).text = dataItem.title
            itemView.findViewById<TextView>(R.id.txtPromotionDescription).text =
                dataItem.description

            // mContext is cast to Activity here, so the adapter must be built with an Activity.
            Utilities.setImageByGlide(
                mContext as Activity, dataItem.fullImageUrl,
                itemView.findViewById(R.id.img_promotion)
            )
        }
    }

    inner class ViewHolderLoader(itemView: View) : RecyclerView.ViewHolder(itemView)

    // A null entry at the end of the list is shown as the loading row
    fun addLoadMore() {
        promotionList?.add(null)
        /**
         * For a list of 10 items, the null goes in at index 10 and notifyItemInserted(10) is
         * called.
         */
        promotionList?.size?.minus(1)?.let { notifyItemInserted(it) }
    }

    /**
     * Removes the last entry only if it is null. Calling this with no loading row, or on an empty
     * or null list, does nothing. With 11 entries ending in null, it removes index 10 and calls
     * notifyItemRemoved(10).
     */
    fun removeLoadMore() {
        if (promotionList != null && promotionList?.isNotEmpty() == true) {
            promotionList?.size?.minus(1).let {
                if (it != null) {
                    if (promotionList?.get(it) == null) {
                        promotionList?.removeAt(it)
                        notifyItemRemoved(it)
                    }
                }
            }
        }
    }
}
