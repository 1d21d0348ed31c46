/*
 * Shows a paged list of promotions for a hotel and country, with pull-to-refresh and loading more
 * on scroll. The fragment passes its arguments, the saved auth token and the current page to
 * PromotionsModel. Three LiveData observers, attached in onCreate, handle the outcome: the
 * response observer appends or replaces items and toggles the empty state, the error observer
 * stops the spinners and shows a snackbar, and the loading observer drives the full-screen loader.
 * The scroll listener, the refresh listener and the response observer share mPage and
 * mIsMoreLoading to decide which page to request and whether the list is replaced.
 */
package com.miviza.code.ui.fragments.promotions

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miviza.code.R
import com.miviza.code.adapter.PromotionAdapter
import com.miviza.code.data.modal.promotion.DataItem
import com.miviza.code.help.Preferences
import com.miviza.code.help.utils.Utilities
import com.miviza.code.ui.fragments.BaseFragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Each access runs findViewById on the view again, so nothing is cached between calls.
 */
private val View.imgBackIcon: View? get() = findViewById(R.id.imgBackIcon)
private val View.swipeRefresh: SwipeRefreshLayout get() = findViewById(R.id.swipeRefresh)
private val View.imgSadFace: View? get() = findViewById(R.id.imgSadFace)
private val View.txtError: View? get() = findViewById(R.id.txtError)
private val View.recyclerView_promotion: RecyclerView get() = findViewById(R.id.recyclerView_promotion)

class PromotionsFragment : BaseFragment(
) {

    private var mViewModel: PromotionsModel? = null
    // Page to request next; a value of 1 makes the response observer clear the list before adding
    // items.
    private var mPage: Int? = 1
    // Gate for the scroll listener: it is cleared when a page is requested and set again by the
    // response observer only while more pages may exist.
    private var mIsMoreLoading = true
    private var mPromotionDataList: ArrayList<DataItem?>? = null
    private var mPromotionAdapter: PromotionAdapter? = null
    private var mAuthToken: String? = null
    private var mHotelId: Int? = null
    private var mCountryID: Int? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mViewModel = ViewModelProviders.of(this).get(
            PromotionsModel::class.java
        )
        // Observers are attached here, once per fragment instance, and not in onViewCreated, which
        // can run again.
        onAttachObserver()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_promotion, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bundle.getInt yields 0 for a missing key, and the whole value is null when the fragment
        // has no arguments.
        mHotelId = arguments?.getInt("hotel_id")
        mCountryID = arguments?.getInt("COUNTRY_ID_PROMOTION")
        mAuthToken = Preferences.prefs?.getString("auth_token", "")
        Log.i(
            "ids",
            "Country=>" + mCountryID + " :: Hotel " + mHotelId
        )

        // init must run before the first request so the list and adapter exist when the response
        // arrives; it reads the view, so it cannot move to onCreate.
        init()
        getPromotions(true)
        setListeners()
    }


    private fun init() {
        mPromotionDataList = ArrayList()
        setPromotionData()
    }

    // The full-screen loader is shown only on the first load; refresh and paging pass false
    // because the swipe spinner or the list footer already show progress.
    private fun getPromotions( showLoader: Boolean) {
        mViewModel?.getPromotion( showLoader, activity, mAuthToken, mCountryID, mHotelId, mPage)
    }

    private fun setListeners() {

        requireView().imgBackIcon?.setOnClickListener {

            activity?.onBackPressed()
        }

        requireView().swipeRefresh.setOnRefreshListener {

            // Resetting to page 1 makes the response observer clear the old items instead of
            // appending to them.
            mPage = 1
            getPromotions( false)
        }
    }

    private fun onAttachObserver() {
        mViewModel?.promotionResponse?.observe(
            this,
            Observer { promotionResponse ->

                mPromotionAdapter?.removeLoadMore()

                // On page 1 the list is emptied, so a refresh replaces the items rather than
                // duplicating them.
                if (mPage == 1) {
                    mPromotionDataList?.clear()
                }

                if (mPromotionDataList == null) {
                    mPromotionDataList = ArrayList()
                }

                // Paging stays enabled unless the server reports hasNextPage as false; a missing
                // pagination object gives null == false, which is false, so mIsMoreLoading becomes
                // true.
                mIsMoreLoading = !(promotionResponse.pagination?.hasNextPage == false)

                if (requireView().swipeRefresh.isRefreshing) {
                    requireView().swipeRefresh.isRefreshing = false
                }

                Log.i("ResponseDta",promotionResponse.toString())
                promotionResponse.data?.let { mPromotionDataList?.addAll(it) }


                // If the merged list is empty, the list is hidden and the sad face and error text
                // are shown instead.
                if ((mPromotionDataList?.size ?: 0) < 1) {

                    requireView().imgSadFace?.visibility = View.VISIBLE
                    requireView().txtError?.visibility = View.VISIBLE
                    requireView().recyclerView_promotion?.visibility = View.GONE

                } else {
                    requireView().imgSadFace?.visibility = View.GONE
                    requireView().txtError?.visibility = View.GONE
                    requireView().recyclerView_promotion?.visibility = View.VISIBLE

                }
                // A full data-set refresh is used because the list may have been cleared and
                // refilled.
                mPromotionAdapter?.notifyDataSetChanged()
            })

        // A failed request must also stop the pull-to-refresh spinner, or it keeps spinning, and
        // drop a next page's load-more footer.
        mViewModel?.apiError?.observe(this, Observer { s ->
            if (requireView().swipeRefresh.isRefreshing) {
                requireView().swipeRefresh.isRefreshing = false
            }
            mPromotionAdapter?.removeLoadMore()
            Utilities.showSnackBar(
                requireView().recyclerView_promotion,
                s,
                activity
            )
        })

        // isLoading is set to showLoader before the request and back to false when either callback
        // runs.
        mViewModel?.isLoading()?.observe(this, Observer { isLoading ->
            if (isLoading) {
                Utilities.showLoader(activity)
            } else {
                Utilities.hideLoader()
            }
        })
    }

    private fun setPromotionData() {
        mPromotionAdapter = activity?.let {
            PromotionAdapter(
                it,
               mPromotionDataList
            )
        }
        // The same layout manager is captured by the scroll listener so it can read the child and
        // item counts.
        val linearLayoutManager = LinearLayoutManager(activity)
        requireView().recyclerView_promotion.layoutManager = linearLayoutManager
        requireView().recyclerView_promotion.adapter = mPromotionAdapter
        requireView().recyclerView_promotion.addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(
                recyclerView: RecyclerView,
                dx: Int,
                dy: Int
            ) {
                super.onScrolled(recyclerView, dx, dy)
                val visibleItemCount = linearLayoutManager.childCount
                val totalItemCount = linearLayoutManager.itemCount
                val pastVisibleItems =
                    linearLayoutManager.findFirstVisibleItemPosition()
                // Request the next page once the end of the list is reached
                if (mIsMoreLoading) {
                    // Example: 10 children visible, the first visible at position 40 and 50 items
                    // in total gives 10 + 40 >= 50, so the next page is requested.
                    if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                        // Cleared before the request so later scroll events do not ask for the
                        // same page again until a response enables paging once more.
                        mIsMoreLoading = false
                        mPage = mPage?.plus(1)
                        getPromotions( false)
                        // This footer is removed at the start of the response observer, or by the
                        // error observer when the request fails.
                        mPromotionAdapter?.addLoadMore()
                    }
                }
            }
        })
    }

}
