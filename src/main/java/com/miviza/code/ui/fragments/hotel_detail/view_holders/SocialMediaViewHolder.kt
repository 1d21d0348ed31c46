/*
 * Shows a hotel's social media icons in a list row and opens the matching link when one is tapped.
 * The constructor finds the four icon views and registers the holder itself as their click
 * listener. bind stores the four links from a HotelSocial and reveals an icon only when its link
 * has text. onClick maps the tapped view's id to the stored link and passes it to redirectPage,
 * which starts a view intent through the activity and shows an error dialog when nothing can
 * handle it.
 */
package com.miviza.code.ui.fragments.hotel_detail.view_holders

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import co.miviza.aubergeDeIles.R

import com.miviza.code.data.modal.hotel_detail.HotelSocial
import com.miviza.code.help.Dialogs

class SocialMediaViewHolder(v: View, activity: Activity?) : RecyclerView.ViewHolder(v),View.OnClickListener {
    var activity: Activity? = null
    var imgFacebook: ImageView? = null
    var imgLinkedin: ImageView? = null
    var imgTwitter: ImageView? = null
    var imgInstagram: ImageView? = null
    /**
     * Links are kept in fields so the shared onClick can read the values from the most recent bind
     * call.
     */
    private var facebook: String? = null
    private var instagram: String? = null
    private var twitter: String? = null
    private var linkedin: String? = null
    init {
        this.activity = activity
        imgFacebook = v.findViewById<View>(R.id.imageFacebook) as ImageView
        imgInstagram = v.findViewById<View>(R.id.imageInstagram) as ImageView
        imgLinkedin = v.findViewById<View>(R.id.imageLinkedIn) as ImageView
        imgTwitter = v.findViewById<View>(R.id.imageTwitter) as ImageView
        imgFacebook?.setOnClickListener(this)
        imgInstagram?.setOnClickListener(this)
        imgLinkedin?.setOnClickListener(this)
        imgTwitter?.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Any other id, or a null view, matches no branch and does nothing.
        when (v?.id) {
            R.id.imageFacebook -> redirectPage(facebook)
            R.id.imageInstagram -> redirectPage(instagram)
            R.id.imageTwitter -> redirectPage(twitter)
            R.id.imageLinkedIn -> redirectPage(linkedin)
        }
    }


    fun bind(hotelSocial: HotelSocial) {
        facebook = hotelSocial.facebook
        instagram = hotelSocial.instagram
        twitter = hotelSocial.twitter
        linkedin = hotelSocial.linkedin
        // These checks only set icons to visible. A null or blank link, such as "  ", leaves that
        // icon's visibility unchanged.
        if (!hotelSocial.facebook.isNullOrBlank()) {
            imgFacebook?.visibility = View.VISIBLE
        }
        if (!hotelSocial.instagram.isNullOrBlank()) {
            imgInstagram?.visibility = View.VISIBLE
        }
        if (!hotelSocial.twitter.isNullOrBlank()) {
            imgTwitter?.visibility = View.VISIBLE
        }
        if (!hotelSocial.linkedin.isNullOrBlank()) {
            imgLinkedin?.visibility = View.VISIBLE
        }
    }
    /**
     * Parses the string into a Uri and asks the system for an ACTION_VIEW handler. When activity
     * is null, the safe call skips startActivity without any error.
     */
    private fun redirectPage(url: String?) {
        try {
            val uri: Uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            activity?.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
            Dialogs.showDialogForError(
                activity,
                true,
                activity?.resources?.getString(com.miviza.code.R.string.alert),
                activity?.resources?.getString(com.miviza.code.R.string.url_not_valid),
                activity?.resources?.getString(com.miviza.code.R.string.ok),
                "",
                false,
                true,
                null
            )
        }
    }


}
