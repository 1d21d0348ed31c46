package com.miviza.code.adapter

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.miviza.code.R
import com.miviza.code.callbacks.DiningAmentyClickListener
import com.miviza.code.data.modal.search_hotel.Amenity
import com.miviza.code.help.Dialogs
import com.miviza.code.help.utils.Utilities
import com.miviza.code.help.views.CustomFontTextView
import java.util.regex.Pattern

/**
 * This the Recycler Adapter for horizontal scroll to show the highlights or amenities of a property or hotel
 */
class HighlightsAdapter(
    private var context: Context?,
    private var mHighLightsList: ArrayList<Amenity>?,
    private var amentyListener: DiningAmentyClickListener?,
    private var URL_REGEX: String = "^((https?|ftp)://|(www|ftp)\\.)?[a-z0-9-]+(\\.[a-z0-9-]+)+([/?].*)?$"
) : RecyclerView.Adapter<HighlightsAdapter.MyViewHolder>() {

    // This function is used to create a view holder for a list of items
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        val itemView = LayoutInflater.from(context)
            .inflate(R.layout.items_highlights, parent, false)
        return MyViewHolder(itemView)
    }

    // This function is used to bind data to the view holder at specified position
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // This is false when the list is null, so nothing is bound.
        if (mHighLightsList?.get(position) is Amenity) {
            // Logging the number of items in the list for debugging purpose
            Log.e("HighlightsAdapter","${mHighLightsList?.size}")

            // Binding the data at specified position to the view holder
            mHighLightsList?.get(position)?.let { holder.bind(it) }
        }
    }

    // This function returns the number of items in the list
    override fun getItemCount(): Int {
        return mHighLightsList?.size ?: 0
    }

    // This is the view holder class which holds the reference to the views in the item layout
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        /**
         * Title and description are kept per holder and overwritten on every bind, so a click
         * always uses the item bound most recently.
         */
        private var title: String? = null
        private var description: String? = null

        // This function is used to bind data to the views in the view holder
        fun bind(highlights: Amenity) {
            // Check if the description is null or empty, if so set it to "No Description Provided"
            description = highlights.joinData?.description
            // After this fallback, description is never null once bound, which Pattern.matcher()
            // in onClick needs because it cannot take null.
            if (description == null || description.equals("")) {
                description = "No Description Provided"
            }

            // Split the title into words and create a string builder to append them with new line
            title = highlights.joinData?.title
            val split = title?.split(" ")
            val stringBuilder = java.lang.StringBuilder()
            // For a non-null title, split always returns at least one element, so the else branch
            // runs only when title is null.
            if ((split?.size ?: 0) > 0) {
                for (index in 0 until (split?.size ?: 0)) {
                    // Each word is put on its own line with a trailing newline, e.g. "Free Wifi"
                    // becomes "Free\nWifi\n".
                    stringBuilder.append(split?.get(index)).append("\n")
                }
            } else {
                stringBuilder.append(title)
            }

            // Set the title text to the string builder
            val txtName: CustomFontTextView? =
                itemView.findViewById(R.id.txtHighlightsName)
            txtName?.text = stringBuilder.toString()

            // Load the icon image using Glide library
            Utilities.setImageByGlide(
                context as Activity?, highlights.fullIconUrl, itemView.findViewById(
                    R.id.imgHighlights
                )
            )

            // Set click listeners for the title text and icon image
            itemView.findViewById<CustomFontTextView>(R.id.txtHighlightsName)?.setOnClickListener(this)
            // Both views share this holder as listener, so rebinding replaces the listener rather
            // than adding another.
            itemView.findViewById<AppCompatImageView>(R.id.imgHighlights)?.setOnClickListener(this)
        }

        // This function is called when the user clicks on the title text or icon image
        override fun onClick(v: View?) {
            // Check if the icon image or title text is clicked
            if (v?.id == R.id.imgHighlights || v?.id == R.id.txtHighlightsName) {
                // Check if the description contains a URL, if so pass it to the listener
                val matcher = Pattern.compile(URL_REGEX).matcher(description)

                Log.e("description","$description")

                // The pattern is anchored with ^ and $, so find() succeeds only when the whole
                // description looks like a URL. The "No Description Provided" fallback contains
                // spaces, so it never matches and opens the dialog instead.
                if (matcher.find()) {
                    amentyListener?.clickAmentiesDining(description?:"")
                } else {
                    // If description is not a URL, show a dialog with the title and description
                    showDialog(title, description)
                }
            }
        }
    }

    // This function is used to show a dialog with the given title and description
    private fun showDialog(title: String?, description: String?) {
        // The description is trimmed before display.
        Dialogs.showDialogForError(
            context as Activity?,
            true,
            title,
            description.toString().trim(),
            context?.getString(R.string.close),
            "",
            false,
            true,
            null
        )
    }
}
