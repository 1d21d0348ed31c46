/*
 * Gathers app-wide helpers in one singleton: snackbars, toasts and a blocking loader dialog; input
 * and connectivity checks; intents for maps, the dialer and location settings; UTC date
 * formatting; and JSON persistence of the booking and hotel detail. The object keeps two pieces of
 * shared state, the last toast and the open loader dialog, so calls from different screens affect
 * each other. Persistence follows a fixed path: save...ToLocal writes Gson JSON under a preference
 * key, get...FromLocal reads it back, and set...InSingleTon copies the result into the matching
 * singleton. showLoader and hideLoader are synchronized on the object and always replace or clear
 * the one dialog.
 */
package com.miviza.code.help.utils

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.miviza.code.R
import com.miviza.code.data.modal.hotel_detail.HotelDetailResponse
import com.miviza.code.help.Preferences
import com.miviza.code.help.singleton.GetBooking
import com.miviza.code.help.singleton.GetHotelDetail
import com.miviza.sdk.api.response.session.SessionResponse
import com.miviza.sdk.singleton.GetGson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

object Utilities {

    /**
     * Holds the most recent toast so showToast can tell whether one is still on screen.
     */
    private var currentToast: Toast? = null
    /**
     * The single loader dialog shared by showLoader and hideLoader; it is null whenever no loader
     * is open.
     */
    private var dialog: Dialog? = null

    fun showSnackBar(view: View, msg: String?, activity: Activity?) {


        // A null msg shows nothing.
        val snackbar = if (msg != null) Snackbar.make(view, msg, Snackbar.LENGTH_SHORT) else return
        // The text view is looked up inside the snackbar's own layout so its colour can be
        // changed.
        val snackBarView = snackbar.view
        // Throws if the snackbar layout has no R.id.snackbar_text.
        val txtv = snackBarView.findViewById<TextView>(R.id.snackbar_text) ?: throw TypeCastException(
            "null cannot be cast to non-null type android.widget.TextView"
        )

        // The background is always white, but the text is set to black only when an activity is
        // given; otherwise it keeps the theme's snackbar text colour.
        snackbar.view.setBackgroundColor(Color.WHITE)
        activity?.let {
            txtv.setTextColor(ContextCompat.getColor(it, R.color.black))
        }

        snackbar.show()
    }

    /*=============================================================================================*/
    fun showToast(context: Context?, toast: String): Toast? {
        // Without a context nothing is shown. A toast that is still visible is returned as is and
        // the new text is not shown.
        if (context != null && (currentToast == null || currentToast?.view == null || currentToast?.view?.windowVisibility != View.VISIBLE)) {
            // LENGTH_LONG and centred gravity apply to every toast this method creates.
            currentToast = Toast.makeText(context, toast, Toast.LENGTH_LONG)
            currentToast?.setGravity(Gravity.CENTER, 0, 0)
            currentToast?.show()
        }
        // Returns the toast just shown, the one still visible, or the previous value (possibly
        // null) when context is null.
        return currentToast
    }

    /*=============================================================================================*/
    fun hideKeyboard(activity: Activity?) {
        // The safe cast yields null for a null activity, so every later step becomes a no-op.
        val inputMethodManager =
            activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as? InputMethodManager
        val view = activity?.currentFocus
        // The window token comes from the focused view, so with nothing focused the keyboard is
        // left as it is.
        if (view != null) {
            inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /*=============================================================================================*/
    fun isValidEmail(email: String?): Boolean {
        // Null and "" return false before the pattern runs, which would not accept null.
        return if (TextUtils.isEmpty(email)) {
            false
        } else {
            Patterns.EMAIL_ADDRESS.matcher(email).matches()
        }
    }

    /*=============================================================================================*/
    fun isOnline(context: Context?): Boolean {
        val connectivityManager =
            context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // activeNetworkInfo is null when there is no default network; a connection still being set
        // up counts as online.
        val netInfo = connectivityManager?.activeNetworkInfo
        return netInfo != null && netInfo.isConnectedOrConnecting
    }

    /*=============================================================================================*/
    fun openAddressOnMap(context: Context?, address: String?) {
        // Uri.encode escapes the address for the query, so "10 Main St" becomes "10%20Main%20St".
        val mapsUrl = "http://maps.google.co.in/maps?q=${Uri.encode(address)}"
        val maps = Intent(Intent.ACTION_VIEW, Uri.parse(mapsUrl))
        // With a null context no activity is started.
        context?.startActivity(maps)
    }

    /*=============================================================================================*/
    fun getDate(time: Long): String {
        // time is epoch milliseconds and is formatted in the device's default time zone; 0L in a
        // UTC zone gives "01-01-1970".
        val date = Date(time)
        try {
            val gmtFormat =
                SimpleDateFormat("dd-MM-yyyy")
            return gmtFormat.format(date)
        } catch (ex: Exception) {
            // The same "00:00" fallback text is used by the two time converters below.
            return "00:00"
        }
    }

    /*=============================================================================================*/
    /*open call screen*/
    fun callToNumber(context: Activity?, phoneNumber: String?) {
        // Null or empty numbers are skipped; ACTION_DIAL only fills in the dialer and does not
        // place the call.
        if (!TextUtils.isEmpty(phoneNumber)) {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:$phoneNumber")
            context?.startActivity(intent)
        }
    }

    /*=============================================================================================*/
    @Synchronized
    fun showLoader(activity: Activity?) {
        if (activity != null) {
            // Dismiss the previous dialog before showing a new one.
            hideLoader()
            // Translucent full-screen theme, so the loader layout is drawn over the current
            // screen.
            dialog = Dialog(activity, android.R.style.Theme_Translucent)
            // requestFeature must run before setContentView, otherwise Android throws when the
            // feature is requested after content is added.
            dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
            dialog?.setContentView(R.layout.loader)
            // Not cancellable, so Back does not close it; only hideLoader or a later showLoader
            // removes it.
            dialog?.setCancelable(false)
            dialog?.show()
        }
    }

    /*=============================================================================================*/
    @Synchronized
    fun hideLoader() {
        // The reference is dropped after dismissal, so a closed screen is not kept alive.
        dialog?.dismiss()
        dialog = null
    }

    /*=============================================================================================*/
    /*Date coversion*/
    fun convertStringUTCToStringTime(dateStr: String, format: String): String {
        try {
            // dateStr is read as UTC in this pattern; text after the seconds is ignored by parse,
            // so a trailing "Z" or fraction still parses.
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            // Converts to the device zone; "…T14:30:00" with format "HH:mm" on a UTC+2 device
            // gives "16:30".
            return SimpleDateFormat(format).apply {
                timeZone = TimeZone.getDefault()
            }.format(sdf.parse(dateStr)!!)
        } catch (ex: Exception) {
            // Any parse error or invalid output pattern returns "00:00".
            return "00:00"
        }
    }

    /*=============================================================================================*/
    fun convertStringCountryToStringTime(
        dateStr: String,
        format: String,
        timeZone: String
    ): String {
        try {
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            return SimpleDateFormat(format).apply {
                // An unknown zone ID makes TimeZone.getTimeZone return GMT, so the output is then
                // plain UTC.
                this.timeZone = TimeZone.getTimeZone(timeZone)
            }.format(sdf.parse(dateStr)!!)
        } catch (ex: Exception) {
            return "00:00"
        }
    }

    /*=============================================================================================*/
    fun saveBookingToLocal(booking: SessionResponse?) {
        // A null booking is stored as the text "null", which getBookingFromLocal parses back to
        // null.
        val json = Gson().toJson(booking)
        // If Preferences.prefs has not been set, nothing is saved.
        Preferences.prefs?.saveValue("booking", json)
    }

    /*=============================================================================================*/
    fun getBookingFromLocal(): SessionResponse? {
        // A missing key gives "" and missing prefs give null; both return null below.
        val json = Preferences.prefs?.getString("booking", "")
        if (!TextUtils.isEmpty(json)) {
            val gson = GetGson.getInstance()
            return gson.fromJson(json, SessionResponse::class.java)
        }
        return null
    }

    /*=============================================================================================*/
    fun setBookingInSingleTon() {
        val booking = getBookingFromLocal()
        // When nothing is stored, the singleton keeps whatever booking it already had.
        if (booking != null) {
            GetBooking.getInstance().booking = booking
        }
    }

    /*=======================================================*/
    fun saveHotelInfoToLocal(hotelInfo: HotelDetailResponse?) {
        val json = Gson().toJson(hotelInfo)
        // Stored under "lodge_info"; getHotelInfoFromLocal must use the same key.
        Preferences.prefs?.saveValue("lodge_info", json)
    }

    /*=============================================================================================*/
    fun getHotelInfoFromLocal(): HotelDetailResponse? {
        val json = Preferences.prefs?.getString("lodge_info", "")
        if (!TextUtils.isEmpty(json)) {
            val gson = GetGson.getInstance()
            // Malformed JSON would make fromJson throw, as nothing here catches it.
            return gson.fromJson(json, HotelDetailResponse::class.java)
        }
        return null
    }

    /*=============================================================================================*/
    fun setHotelInfoInSingleTon() {
        val info = getHotelInfoFromLocal()
        if (info != null) {
            // A missing stored value leaves the singleton's current hotel info unchanged.
            GetHotelDetail.getInstance().hotelInfo = info
        }
    }

    /*=============================================================================================*/
    fun vibrate(context: Context?) {
        val mVibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // Vibrate for 300 milliseconds
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // One shot of 300 ms at amplitude 15 on the 1 to 255 scale.
            mVibrator.vibrate(
                VibrationEffect.createOneShot(
                    300,
                    15
                )
            )
        } else {
            //deprecated in API 26
            mVibrator.vibrate(300)
        }

    }

    /*=============================================================================================*/
    fun clearAllBackStack(activity: FragmentActivity?) {
        val fragmentManager = activity?.supportFragmentManager
        fragmentManager?.let {
            // Logged at error level whenever the activity is not null.
            Log.e("backstack", "not null")
            // The count is read once; popBackStack is asynchronous, so each call queues one pop
            // and count calls empty the whole stack.
            val count = it.backStackEntryCount
            for (i in 0 until count) {
                it.popBackStack()
            }
        }

    }

    /*=============================================================================================*/
    /* stop multiple click on button */
    fun stopMultiClick(view: View?) {
        view?.isEnabled = false
        // Handler() binds to the calling thread's looper, so this must run on a thread that has
        // one, normally the main thread.
        val handler = Handler()
        // The view is disabled for 300 ms, so taps in that window are ignored.
        handler.postDelayed({
            view?.isEnabled = true
        }, 300L)
    }

    /*=============================================================================================*/
    // load Image by Glide
    fun setImageByGlide(activity: Activity?, iconUrl: String?, imgView: ImageView?) {
        activity?.let { act ->
            imgView?.let {
                // The same placeholder drawable is shown while loading and when the load fails;
                // nothing happens if either the activity or the view is null.
                Glide.with(act).load(iconUrl).apply(
                    RequestOptions()
                        .placeholder(
                            (ContextCompat.getDrawable(
                                act,
                                R.drawable.ic_placeholder
                            ))
                        )
                        .error(ContextCompat.getDrawable(act, R.drawable.ic_placeholder))
                )
                    .into(it)
            }
        }
    }

    /**
     * Overload that loads an already-built Drawable with the same placeholder and error options.
     */
    fun setImageByGlide(activity: Activity?, iconUrl: Drawable?, imgView: ImageView?) {
        activity?.let { act ->
            imgView?.let {
                Glide.with(act).load(iconUrl).apply(
                    RequestOptions()
                        .placeholder(
                            (ContextCompat.getDrawable(
                                act,
                                R.drawable.ic_placeholder
                            ))
                        )
                        .error(ContextCompat.getDrawable(act, R.drawable.ic_placeholder))
                )
                    .into(it)
            }
        }
    }

    /*=============================================================================================*/
    fun enableSystemLocationSettingDialog(activity: Activity?) {
        // Below API 23 no check is made and no dialog is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val manager =
                activity?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Only the GPS provider is checked, so a device with only network location on still
            // gets the prompt.
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                val dialog = AlertDialog.Builder(activity)
                dialog.setMessage("You have to enable your location for access your key. Do you want to enable it?")
                dialog.setCancelable(false)
                // Yes opens the system location settings; the dialog cannot be dismissed without
                // choosing a button.
                dialog.setPositiveButton("Yes") { _, _ ->
                    val myIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    activity?.startActivity(myIntent)
                }

                dialog.setNegativeButton("No") { dialog, _ ->
                    dialog?.cancel()
                }
                val alert = dialog.create()
                alert?.show()
            }
        }
    }

    /*=============================================================================================*/
    fun setDrawableColor(context: Context, textview: TextView) {

        (ContextCompat.getColor(
            context,
            R.color.accent
        )).let {
            // SRC_IN keeps each drawable's shape and alpha but paints it fully in the accent
            // colour.
            val filter = PorterDuffColorFilter(
                it,
                PorterDuff.Mode.SRC_IN
            )
            // compoundDrawables always has four slots (left, top, right, bottom), with null for
            // empty ones.
            for (drawable in textview.compoundDrawables) {
                if (drawable != null) {
                    drawable.colorFilter = filter

                }
            }
        }
    }

    /*=============================================================================================*/
}
