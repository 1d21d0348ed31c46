/*
 * Shows the details of one hotel and routes the guest from them to search, images, maps and web
 * pages. onCreate fixes mHotelId and picks the model scope. onViewCreated shows a matching cached
 * copy and then asks the model for fresh data. The model's responses pass through an id filter
 * into setHotelData, which fills the header and builds the adapter's list of section titles and
 * items. mHotelInfo holds the last data shown and decides whether a loader or an offline alert
 * appears.
 */
package com.miviza.code.ui.fragments.hotel_detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miviza.code.R
import com.miviza.code.adapter.HotelFeatureAdapter
import com.miviza.code.callbacks.DiningAmentyClickListener
import com.miviza.code.data.modal.hotel_detail.HotelDetailResponse
import com.miviza.code.data.modal.hotel_detail.HotelSocial
import com.miviza.code.help.Dialogs
import com.miviza.code.help.Preferences
import com.miviza.code.help.singleton.GetHotelDetail
import com.miviza.code.help.utils.Constants
import com.miviza.code.help.utils.Utilities
import com.miviza.code.ui.fragments.BaseFragment
import com.miviza.code.ui.fragments.WebView
import com.miviza.code.ui.fragments.search_hotel_result.SearchHotelResultFragment

/**
 * Hotel information for "hotel_id" (from the key screen with "from_keyactives", or from the search
 * list), else for the app's own hotel (pref hotel_id). The own hotel loads through the activity's
 * HotelDetailModel, whose response DashboardActivity keeps in GetHotelDetail and lodge_info; until
 * it arrives the kept copy is shown.
 */
class HotelDetailFragment : BaseFragment(), View.OnClickListener, DiningAmentyClickListener {

    /**
     * Either the activity's shared model or this fragment's own model, chosen in onCreate.
     */
    private lateinit var viewModel: HotelDetailModel
    /**
     * Zero means the hotel is not known yet; the observer then adopts the first id that arrives.
     */
    private var mHotelId: Int = 0
    /**
     * Null until some data has been shown. It controls the loader, the offline alert and the image
     * viewer.
     */
    private var mHotelInfo: HotelDetailResponse? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ownHotelId = Preferences.prefs?.getInt("hotel_id", 0) ?: 0
        mHotelId = arguments?.getInt("hotel_id", 0) ?: 0
        // For example, with pref hotel_id 12, an argument of 0 or 12 gives mHotelId 12 and the
        // activity's model, so data loaded by the activity also appears here. An argument of 30
        // gives a private model, so the other hotel's data never mixes with the own hotel's.
        viewModel = if (mHotelId == 0 || mHotelId == ownHotelId) {
            mHotelId = ownHotelId
            ViewModelProviders.of(requireActivity()).get(HotelDetailModel::class.java)
        } else {
            ViewModelProviders.of(this).get(HotelDetailModel::class.java)
        }
        attachObservers()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_hotel_detail, container, false)

    override fun onResume() {
        super.onResume()
        // The route of a type 6 notification ends here, as share key's does for type 7.
        Constants.NOTIFICATION_TYPE = "0"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // containsKey counts a hotel_id argument even when its value is 0, so coming from search
        // always shows the back arrow.
        val isBack = arguments?.getBoolean("from_keyactives") == true || arguments?.containsKey("hotel_id") == true
        view.findViewById<View>(R.id.imgBackIcon)?.visibility = if (isBack) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.imgDrawerIcon)?.visibility = if (isBack) View.GONE else View.VISIBLE
        view.findViewById<RecyclerView>(R.id.recyclerHotelFeature)?.layoutManager = LinearLayoutManager(activity)
        setListeners()

        val cached = GetHotelDetail.instance.hotelInfo
        // The cached copy is used only when its id equals mHotelId, so a cached own hotel never
        // fills another hotel's screen.
        if (cached?.hotelDetailData?.id != null && cached.hotelDetailData?.id == mHotelId) {
            setHotelData(cached)
        }
        // The loader shows only when nothing is on screen yet. When cached data is showing, the
        // refresh happens quietly.
        loadHotelDetail(mHotelInfo == null)
    }

    private fun setListeners() {
        requireView().findViewById<View>(R.id.imgBackIcon)?.setOnClickListener(this)
        requireView().findViewById<View>(R.id.imgDrawerIcon)?.setOnClickListener(this)
        requireView().findViewById<View>(R.id.imgHotelImage)?.setOnClickListener(this)
        requireView().findViewById<View>(R.id.txtHotelAddress)?.setOnClickListener(this)
        // The listener returns true only for the search action, so every other editor action keeps
        // its default handling.
        requireView().findViewById<EditText>(R.id.edtSearchHotel)?.setOnEditorActionListener { textView, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) searchHotels(textView.text.toString().trim())
            actionId == EditorInfo.IME_ACTION_SEARCH
        }
    }

    private fun loadHotelDetail(showLoader: Boolean) {
        if (mHotelId == 0) return // DashboardActivity is still finding the hotel
        if (Utilities.isOnline(activity)) {
            viewModel.getHotelDetail(Constants.COUNTRY_ID, mHotelId, showLoader)
        } else if (mHotelInfo == null) {
            Dialogs.showDialogForError(activity, true, getString(R.string.alert), getString(R.string.no_internet), getString(R.string.ok), "", false, true, null)
        }
    }

    private fun attachObservers() {
        viewModel.hotelDetailresponse.observe(this, Observer<HotelDetailResponse> { response ->
            val id = response?.hotelDetailData?.id
            // The observer lives as long as the fragment and not its view, so a response can
            // arrive with no view; setHotelData needs requireView. Matching the id drops responses
            // for another hotel from the shared model.
            if (id != null && view != null && (mHotelId == 0 || id == mHotelId)) {
                mHotelId = id
                setHotelData(response)
            }
        })
        viewModel.isLoading().observe(this, Observer<Boolean> {
            if (it == true) Utilities.showLoader(activity) else Utilities.hideLoader()
        })
        viewModel.apiError.observe(this, Observer<String> { error ->
            error ?: return@Observer
            // Unlike this screen's other alerts, this error dialog can be cancelled.
            Dialogs.showDialogForError(activity, true, getString(R.string.error), error, getString(R.string.ok), "", true, true, null)
            viewModel.apiError.value = null // the activity's model would show it again on the next visit
        })
    }

    /** Header strings and their items in one list, as HotelFeatureAdapter lays them out. */
    private fun setHotelData(response: HotelDetailResponse) {
        // Stored even when hotelDetailData is null, so a response without data still counts as
        // shown.
        mHotelInfo = response
        val data = response.hotelDetailData ?: return
        requireView().findViewById<TextView>(R.id.txtHotelName)?.text = data.name
        requireView().findViewById<TextView>(R.id.txtHotelAddress)?.text =
            listOf(data.address, data.city, data.state).filter { !it.isNullOrBlank() }.joinToString(", ")
        Utilities.setImageByGlide(activity, data.hotelImages?.firstOrNull()?.fullImageUrl, requireView().findViewById<ImageView>(R.id.imgHotelImage))

        // Each non-empty section adds a title string followed by its items. Social adds its title
        // only when the object is non-null.
        val items = ArrayList<Any>()
        if (!data.amenities.isNullOrEmpty()) {
            items.add(getString(R.string.highlights))
            items.addAll(data.amenities)
        }
        if (!data.hotelRestaurants.isNullOrEmpty()) {
            items.add(getString(R.string.restaurants_bars))
            items.addAll(data.hotelRestaurants)
        }
        if (!data.hotelAnnouncements.isNullOrEmpty()) {
            items.add(getString(R.string.announcements))
            items.addAll(data.hotelAnnouncements)
        }
        if (!data.hotelLayouts.isNullOrEmpty()) {
            items.add(getString(R.string.property_map))
            items.addAll(data.hotelLayouts)
        }
        val social: HotelSocial? = data.hotelSocial
        if (social != null) {
            items.add(getString(R.string.follow_us))
            items.add(social)
        }
        // A new adapter each time: HotelFeatureAdapter gathers highlights and maps as it binds.
        requireView().findViewById<RecyclerView>(R.id.recyclerHotelFeature)?.adapter =
            HotelFeatureAdapter(requireActivity(), items, this)
    }

    private fun searchHotels(search: String) {
        Utilities.hideKeyboard(activity)
        val fragment = SearchHotelResultFragment()
        val bundle = Bundle()
        // The search text goes in as the city, with an empty state.
        bundle.putString("city", search)
        bundle.putString("state", "")
        fragment.arguments = bundle
        attachFragment(fragment, true)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imgBackIcon -> goBack()
            R.id.imgDrawerIcon -> parentActivity()?.openCloseSideMenu()
            // The address is opened as the text shown, which is the joined string from
            // setHotelData.
            R.id.txtHotelAddress -> Utilities.openAddressOnMap(activity, (v as TextView).text.toString())
            R.id.imgHotelImage -> {
                val images = mHotelInfo?.hotelDetailData?.hotelImages
                // Only when images exist; the viewer opens at the first image, with adapter type
                // 2.
                if (!images.isNullOrEmpty()) {
                    val fragment = FullScreenImageFragment()
                    val bundle = Bundle()
                    bundle.putInt("img_adapter_type", 2)
                    bundle.putInt("is_map_img_pos", 0)
                    bundle.putParcelableArrayList("is_map_img_list", images)
                    fragment.arguments = bundle
                    addFragment(fragment, true)
                }
            }
        }
    }

    /** Book now and link highlights open in the app's web page. */
    override fun clickAmentiesDining(url: String?) {
        if (url.isNullOrBlank()) {
            Dialogs.showDialogForError(activity, true, getString(R.string.alert), getString(R.string.url_not_valid), getString(R.string.ok), "", false, true, null)
            return
        }
        val fragment = WebView()
        val bundle = Bundle()
        bundle.putBoolean("is_back_webview", true)
        bundle.putString("url", if (url.contains("://")) url else "http://$url")
        fragment.arguments = bundle
        addFragment(fragment, true)
    }

    /** An announcement push reloads the hotel. */
    override fun updateAnnouncement() {
        // No loader for this refresh, and if the device is offline while data is shown nothing is
        // displayed.
        loadHotelDetail(false)
    }
}
