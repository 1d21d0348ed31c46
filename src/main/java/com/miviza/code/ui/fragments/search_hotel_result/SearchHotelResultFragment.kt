/*
 * Loads and shows a paged list of hotels for the city and state passed in the fragment arguments.
 * onCreate gets the view model and observes it. onViewCreated builds the list and adapter and asks
 * for page 1. The scroll listener asks for further pages, and pull-to-refresh asks for page 1
 * again. Every response comes back through the view model's LiveData to setDataInSearchHotelList,
 * which replaces the list on page 1 and appends on later pages. mPage_no and mCanLoadMore tie
 * requests to responses, and mSearchHotelList is the same list the adapter reads from.
 */
package com.miviza.code.ui.fragments.search_hotel_result

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.miviza.code.R
import com.miviza.code.adapter.SearchHotelAdapter
import com.miviza.code.data.modal.search_hotel.HotelListData
import com.miviza.code.data.modal.search_hotel.SearchHotelResponse
import com.miviza.code.help.Dialogs
import com.miviza.code.help.Preferences
import com.miviza.code.help.utils.Constants
import com.miviza.code.help.utils.Utilities
import com.miviza.code.ui.activities.dashbaord.DashboardActivity
import com.miviza.code.ui.fragments.BaseFragment

/**
 * Each of these extension properties calls findViewById on every access, so nothing is cached and
 * each lookup follows the current view.
 */
private val View.recyclerHotels: RecyclerView get() = findViewById(R.id.recyclerHotels)
private val View.pullToRefresh: SwipeRefreshLayout get() = findViewById(R.id.pullToRefresh)
private val View.imgBackIcon: View get() = findViewById(R.id.imgBackIcon)
private val View.imgMenu: View get() = findViewById(R.id.imgMenu)
private val View.constraintRoot: View get() = findViewById(R.id.constraintRoot)

class SearchHotelResultFragment : BaseFragment(), View.OnClickListener,
    TextWatcher, SwipeRefreshLayout.OnRefreshListener {




    // This is assigned in onCreate before attachObservers runs, because the observers read its
    // LiveData.
    private lateinit var viewModel: SearchHotelResultModel

    // This is the page number of the latest request. While it is 1 or less, the next non-empty
    // response replaces the list instead of adding to it.
    private var mPage_no = 1
    // This is set only from a non-empty response's hasNextPage. The scroll listener clears it
    // before asking for the next page, so each response allows at most one further request.
    private var mCanLoadMore: Boolean = false

    private var mSearchHotelAdapter: SearchHotelAdapter? = null
    // The adapter holds this same instance, so the list is changed in place and then the adapter
    // is notified.
    private var mSearchHotelList: ArrayList<HotelListData>? = null

    private var mLayoutManager: LinearLayoutManager? = null


    private var mCountryId: Int = Constants.COUNTRY_ID

    private var city: String? = null
    // requireView throws if the fragment has no view at the moment, so callers must only use this
    // while the view exists.
    private val pullToRefresh get() = requireView().pullToRefresh
    private val imgEmptyList: View get() = requireView().findViewById(R.id.imgEmptyList)
    private val txtEmptyText: View get() = requireView().findViewById(R.id.txtEmptyText)
    private var state: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(SearchHotelResultModel::class.java)
        // The observers use the fragment as their lifecycle owner, so they are registered once for
        // each fragment instance, not once for each view that is created.
        attachObservers()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_hotel_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mCountryId = Constants.COUNTRY_ID

        city =  arguments?.getString("city")
        state =  arguments?.getString("state")

        // A fresh list for each new view, filled again from the first page.
        // setDataInSearchHotelList fills this instance and then notifies the adapter.
        mPage_no = 1
        mSearchHotelList = ArrayList()
        mSearchHotelAdapter = SearchHotelAdapter(activity, mSearchHotelList)
        mLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)

        requireView().recyclerHotels?.layoutManager = mLayoutManager
        requireView().recyclerHotels?.adapter = mSearchHotelAdapter
        setListeners()
        // A missing "city" or "state" argument is sent as an empty string.
        getHotelList(mCountryId, city?:"", state?:"", mPage_no)


        initListener()
        setListeners()
    }

    private fun initListener() {
        requireView().recyclerHotels?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Upward scrolls (dy ≤ 0) never load more.
                if (dy > 0) { //check for scroll down
                    val visibleItemCount = (mLayoutManager?.childCount ?: 0)
                    val totalItemCount = (mLayoutManager?.itemCount ?: 0)
                    val pastVisiblesItems = (mLayoutManager?.findFirstVisibleItemPosition() ?: 0)


                    // The check fires when the last item is on screen. For example, with 5
                    // children, the first visible item at 15 and 20 items in total, 5 + 15 ≥ 20
                    // triggers page 2.
                    if (mCanLoadMore && visibleItemCount + pastVisiblesItems >= totalItemCount) {
                        Log.e("LOAD_MORE", "CALLED")
                        mCanLoadMore = false
                        mPage_no++
                        getHotelList(mCountryId, city ?: "", state ?: "", mPage_no)
                    }
                }
            }
        })

    }

    override fun onRefresh() {
        if (Utilities.isOnline(activity)) {
            // Going back to page 1 makes the response replace the list instead of adding to it.
            mPage_no = 1
            getHotelList(mCountryId, city ?: "", state ?: "", mPage_no)
            Utilities.hideLoader()
        } else {
            Dialogs.showDialogForError(
                activity, true, activity?.resources?.getString(R.string.alert),
                activity?.resources?.getString(R.string.no_internet),
                activity?.resources?.getString(R.string.ok),
                "", false, true, null
            )

            // When offline, no request is sent and no response will arrive, so the spinner is
            // stopped here.
            if (pullToRefresh.isRefreshing) {
                pullToRefresh.isRefreshing = false
            }
        }
    }

    private fun attachObservers() {
        // A null value is ignored, so the list and the spinner stay as they are.
        viewModel.response.observe(this, androidx.lifecycle.Observer { response: SearchHotelResponse? ->
            if (response != null) {
                Log.e("Auth SUccess::", "" + "Welcome : " + response.success)
                if (pullToRefresh.isRefreshing) {
                    pullToRefresh.isRefreshing = false
                }
                setDataInSearchHotelList(response)

            }
        })

        viewModel.apiError.observe(this, androidx.lifecycle.Observer { error: String? ->
            error?.let {
                Log.e("Auth Error::", "" +error)
                if (pullToRefresh.isRefreshing) {
                    pullToRefresh.isRefreshing = false
                }
                Dialogs.showDialogForError(activity, true,
                    activity?.resources?.getString(R.string.error),
                    error,
                    activity?.resources?.getString(R.string.ok),
                    "", true, true, null)
            }
        })

        viewModel.isLoading().observe(this, androidx.lifecycle.Observer { loading: Boolean? ->
            if (loading == true)
                Utilities.showLoader(activity)
            else
                Utilities.hideLoader()
        })
    }

    private fun getHotelList(countryId: Int?, city: String, state: String,  page:Int?) {
        if (Utilities.isOnline(activity)) {
            viewModel.getHotelList(activity, countryId, city, state, page)
        }

    }

    @SuppressLint("NotifyDataSetChanged")
    private fun setDataInSearchHotelList(searchHotelResponse: SearchHotelResponse?) {
        // On later pages the list is kept and the new items are appended after it.
        if (mSearchHotelList != null && mSearchHotelList?.size!! > 0 && mPage_no <= 1) {
            mSearchHotelList?.clear()
        }

        // An empty page shows the empty state and leaves mCanLoadMore unchanged.
        if (searchHotelResponse?.data?.size ?: 0 > 0) {
            // If pagination or hasNextPage is missing, this becomes false and scrolling stops
            // loading pages.
            mCanLoadMore = searchHotelResponse?.pagination?.hasNextPage ?: false
            imgEmptyList.visibility = View.GONE
            txtEmptyText.visibility = View.GONE
            for (i in 0 until (searchHotelResponse?.data?.size ?: 0)) {
                mSearchHotelList?.add(searchHotelResponse?.data?.get(i)!!)
            }
            mSearchHotelAdapter?.notifyDataSetChanged()
            Log.e("SIZE", "" + searchHotelResponse?.data?.size.toString() + "")
        } else {
            imgEmptyList.visibility = View.VISIBLE
            txtEmptyText.visibility = View.VISIBLE
            mSearchHotelAdapter?.notifyDataSetChanged()
        }

    }

    override fun onResume() {
        super.onResume()

        // The back icon shows only when the token is empty or missing. If prefs is null, the
        // result is null, not true, so the menu icon shows instead.
        if (Preferences.prefs?.getString("auth_token", "")?.isEmpty() == true) {
            requireView().imgBackIcon?.visibility = View.VISIBLE
            requireView().imgMenu?.visibility = View.GONE

        } else {
            requireView().imgBackIcon?.visibility = View.GONE
            requireView().imgMenu?.visibility = View.VISIBLE

        }

        // Paired with lockUnlockSideMenu(Constants.UNLOCK_SIDE_MENU) in onDestroy.
        parentActivity()?.lockUnlockSideMenu(Constants.LOCK_SIDE_MENU)

    }

    override fun onDestroy() {
        super.onDestroy()
        parentActivity()?.lockUnlockSideMenu(Constants.UNLOCK_SIDE_MENU)
    }

    private fun setListeners() {
        requireView().constraintRoot.setOnClickListener(this)
        requireView().pullToRefresh.setOnRefreshListener(this)
        requireView().imgBackIcon.setOnClickListener(this)
        requireView().imgMenu.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.constraintRoot -> Utilities.hideKeyboard(activity)
            R.id.imgBackIcon -> goBack()
            R.id.imgMenu -> {
                Utilities.hideKeyboard(activity)
                (activity as DashboardActivity).openCloseSideMenu()
            }
        }
    }


    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    // The trim drops leading and trailing characters at or below a space, so "  Goa \n" filters as
    // "Goa".
    override fun afterTextChanged(s: Editable?) {
        mSearchHotelAdapter?.filter?.filter(s.toString().trim { it <= ' ' })

    }
}
